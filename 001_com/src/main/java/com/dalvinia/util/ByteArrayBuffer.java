package com.dalvinia.util;

public class ByteArrayBuffer {}
