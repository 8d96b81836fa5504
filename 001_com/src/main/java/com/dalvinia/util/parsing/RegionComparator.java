package com.dalvinia.util.parsing;

public class RegionComparator {}
