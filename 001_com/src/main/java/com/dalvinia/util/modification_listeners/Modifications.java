package com.dalvinia.util.modification_listeners;

public class Modifications {}
