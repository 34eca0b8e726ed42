/*
 * A serializable image payload with a byte array and a name that defaults to "image". fileName has
 * no setter, so it keeps the value "face.jpg".
 */
package com.elvetia.lib.face;

import java.io.Serializable;

public class ImageData implements Serializable {

  private static final long serialVersionUID = 1L;
  private String name = "image";
  private String fileName = "face.jpg";
  /**
   * 图片字节
   */
  private byte[] data;
  
  private String description = "";

  public String getFileName() {
    return fileName;
  }
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }
}
