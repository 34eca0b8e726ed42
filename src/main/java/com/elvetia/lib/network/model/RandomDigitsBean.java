/*
 * Response model carrying a list of digit strings next to the inherited code and msg. toString
 * renders them as JSON-like text: for example, code 0, msg ok and digits ["12","34"] give
 * {"code":0,"msg":"ok",digits:["12","34"]}.
 */
package com.elvetia.lib.network.model;

import java.io.Serializable;
import java.util.List;

/**
 * <p>描述：随机数</p>
 */

public class RandomDigitsBean extends BaseResponseBean implements Serializable {
  private static final long serialVersionUID = 1L;
  public List<String> digits;

  @Override public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("{");
    builder.append("\"");
    builder.append("code");
    builder.append("\"");
    builder.append(":");
    builder.append(code);

    builder.append(",");

    builder.append("\"");
    builder.append("msg");
    builder.append("\"");
    builder.append(":");
    builder.append("\"");
    builder.append(msg);
    builder.append("\"");

    builder.append(",");

    builder.append("digits");
    builder.append(":");
    builder.append("[");

    // A null list counts as empty, giving digits:[].
    int size = digits == null ? 0 : digits.size();
    for (int i = 0; i < size; i++) {
      // A failure on one element prints its stack trace and the loop continues, so toString still
      // returns a string.
      try {
        builder.append("\"");
        builder.append(digits.get(i));
        builder.append("\"");

        // Commas go only between elements, never after the last one.
        if (i < size - 1) {
          builder.append(",");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    builder.append("]");

    builder.append("}");
    return builder.toString();
  }
}
