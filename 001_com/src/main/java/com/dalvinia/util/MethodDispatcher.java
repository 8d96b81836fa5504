package com.dalvinia.util;

public class MethodDispatcher<T> {}
