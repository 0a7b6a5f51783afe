package com.rennero.versionvalidator.parser;

/** Stand-in for the maker's RPOS7 version parser: see VersionParser. */
public class RPOS7VersionParser implements VersionParser {
}
