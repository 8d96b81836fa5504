package com.dalvinia.util.parsing;

public class Region {}
