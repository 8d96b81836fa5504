package com.dalvinia.util;

public class StringUtils {}
