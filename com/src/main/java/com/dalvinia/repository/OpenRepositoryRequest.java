package com.dalvinia.repository;

/** Consolidates requests for asynchronous repository open.*/
class OpenRepositoryRequest 
	{
	public OpenRepositoryRequest(String name, OpenRepositoryListener listener)
		{
		_name = name;
		_listener = listener;
		}
	
	/**
	 * The name is used both to look up an open repository and to open one.
	 */
	String _name;
	OpenRepositoryListener _listener;
	}
