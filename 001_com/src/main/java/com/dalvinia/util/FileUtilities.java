package com.dalvinia.util;

public class FileUtilities {}
