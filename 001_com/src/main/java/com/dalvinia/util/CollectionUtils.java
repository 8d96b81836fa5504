package com.dalvinia.util;

public class CollectionUtils {}
