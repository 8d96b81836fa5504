package com.dalvinia.report.builder;

import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

import java.util.HashMap;
import java.util.Set;

public class ReportResourceManager
{
  /**
   * Add a resource to the manager. A unique resource ID is assigned and
   * returned; if an equal resource is already registered, its ID is returned.
   */
  public String registerResource(ReportResource resource)
  {
    String canonical_name = sanitizeResourceName(resource.getName());
    
    String extension = MimeTypeMap.getFileExtensionForMimeType(
        new HeaderValueAttributesMap(resource.getContentType()).getBaseValue());
    String resource_key = canonical_name + extension;
    int index = 0;
    
    // An equal resource already under a candidate key returns that key, so re-registering the same
    // content never adds a new entry.
    ReportResource existing_resource = _resources.get(resource_key);
    while (existing_resource != null)
    {
      if (resource.equals(existing_resource))
        return resource_key;      
      
      if (index == 0)
      {
        // Numbering resumes after the last suffix recorded for this name rather than restarting at
        // 1. Only the first suffix tried is stored in the map.
        Integer i = _name_to_index_map.get(canonical_name);
        if (i == null)
          index = 1;
        else
          index = i + 1;
        // The suffixes below the resumed one are never tried, so an equal resource under one of
        // them is looked for here.
        for (int k = 1; k < index; k++)
          if (resource.equals(_resources.get(canonical_name + "-" + k + extension)))
            return canonical_name + "-" + k + extension;
        _name_to_index_map.put(canonical_name, index);
      }
      else
      {
        index++;
      }
      
      resource_key = canonical_name + "-" + index + extension;
      existing_resource = _resources.get(resource_key);
    }
    
    resource.setId(resource_key);
    _resources.put(resource_key, resource);
    
    // The first resource registered under a given name keeps the name-to-ID mapping.
    if (_name_to_id_map.get(resource.getName()) == null)
      _name_to_id_map.put(resource.getName(), resource_key);
    
    return resource_key;
  }
  
  /**
   * Get the default current resource. If there isn't one, return null.
   */
  public ReportResource getResource()
  {
    // The root section's content is looked up by its plain name, so it only resolves when it was
    // registered without a suffix.
    return _resources.get(RootSection.NAME);
  }
  
  /**
   * Get a resource that corresponds to unique ID. If there isn't
   * one, return null.
   */
  public ReportResource getResource(String id)
  {
    // An exact key lookup is tried first, then a lookup by the original name.
    ReportResource resource = _resources.get(id);
    
    if (resource == null)
    {
      resource = getResourceByName(id);
    }

    return resource;
  }

  public ReportResource getResourceByName(String name)
  {
    return _resources.get(_name_to_id_map.get(name));
  }
  
  public Set<String> getResourceNames()
  {
    // This is the live key set, so callers iterating it see ConcurrentModificationException if a
    // resource is registered meanwhile.
    return _resources.keySet();
  }
  
  public int getNumberResources()
  {
    return _resources.size();
  }
  
  public Set<String> getResourceIds()
  {
    return _resources.keySet();
  }

  private String sanitizeResourceName(String canonical_name)
  {
    // Dots are replaced so they do not clash with the extension that is appended.
    return canonical_name.replace('.', '_');
  }
  
  /** Maps unique resource names to resources */
  private HashMap<String, ReportResource> _resources =
    new HashMap<String, ReportResource>();

  private HashMap<String, String> _name_to_id_map = new HashMap<String, String>();
  
  private HashMap<String, Integer> _name_to_index_map = new HashMap<String, Integer>();
}
