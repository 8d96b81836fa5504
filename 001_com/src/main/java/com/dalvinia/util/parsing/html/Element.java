package com.dalvinia.util.parsing.html;

public class Element extends com.dalvinia.util.parsing.Region {}
