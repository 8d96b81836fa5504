package com.dalvinia.util;

public class ExceptionUtils {}
