package com.dalvinia.util;

public class SerializationUtils {}
