package com.dalvinia.util;

public class Utils {}
