/*
 * Interface for an image node with source, field id, name, alt text, raw data and a skip flag.
 */
package com.cydevia.ooxml.html.api;

public interface IImageNode {

  String getSrc();

  String getFieldId();

  void setSkipImage();

  void setName(String name);

  void setAlt(String alt);

  void setData(byte[] data);

  boolean isFilePreview();

}
