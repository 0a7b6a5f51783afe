package com.rennero.versionvalidator.parser;

/** Stand-in for the maker's DE6 version parser: see VersionParser. */
public class DE6VersionParser implements VersionParser {
}
