package com.dalvinia.util.parsing.html;

public class ContentElement extends Element {}
