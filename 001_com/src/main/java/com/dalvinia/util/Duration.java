package com.dalvinia.util;

public class Duration { public enum Unit {} }
