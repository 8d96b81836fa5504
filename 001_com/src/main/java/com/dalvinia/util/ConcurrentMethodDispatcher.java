package com.dalvinia.util;

public class ConcurrentMethodDispatcher<T> {}
