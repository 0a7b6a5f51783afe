package com.rennero.versionvalidator.parser;

/** Stand-in for the maker's RPOS6 version parser: see VersionParser. */
public class RPOS6VersionParser implements VersionParser {
}
