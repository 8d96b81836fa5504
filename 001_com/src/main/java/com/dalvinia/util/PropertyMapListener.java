package com.dalvinia.util;

public interface PropertyMapListener {}
