package com.dalvinia.util;

public class PropertyMap {}
