/*
 * Converts a set of driver violations to and from a JSON object holding a "DriverViolations" array
 * of flat objects. parse returns an empty sorted set for null or blank input, and otherwise builds
 * one DriverViolation per array element. toJson writes the same keys, so parse can read its output
 * back. Results are TreeSets, so ordering and duplicate removal follow the violations' natural
 * comparison.
 */
package com.solnonia.vtlib.util;

import android.text.TextUtils;

import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.hos.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.DriverViolation;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriverViolationJson {
  public static final DriverViolationJson INSTANCE = new DriverViolationJson();

  private DriverViolationJson() {
  }

  public final SortedSet<IDriverViolation> parse(String json) throws JSONException {
    if (json != null) {
      String subSequence;
      boolean notBlank = false;
      // Trim leading and trailing whitespace before checking for content
      int length = json.length() - 1;
      int i = 0;
      boolean fromEnd = false;
      // Whitespace here means any char at or below U+0020, control chars included. Example: "  {}
      // \n" leaves i = 2 and length = 3, so the trimmed text is "{}". An all-whitespace string
      // ends with i past length and an empty substring.
      while (i <= length) {
        boolean isWhitespace;
        if ((!fromEnd ? json.charAt(i) : json.charAt(length)) <= ' ') {
          isWhitespace = true;
        } else {
          isWhitespace = false;
        }
        if (fromEnd) {
          if (!isWhitespace) {
            break;
          }
          length--;
        } else if (isWhitespace) {
          i++;
        } else {
          fromEnd = true;
        }
      }
      subSequence = json.subSequence(i, length + 1).toString();
      if (!TextUtils.isEmpty(subSequence)) {
        notBlank = true;
      }
      if (notBlank) {
        // The untrimmed string is parsed; the trimmed copy serves only the blank check.
        JSONObject jsonMainNode = new JSONObject(json);
        Intrinsics.checkExpressionValueIsNotNull(jsonMainNode, "jsonMainNode");
        return parseViolations(jsonMainNode);
      }
    }
    // Null and blank input both land here.
    TreeSet<IDriverViolation> treeSet = new TreeSet<IDriverViolation>();
    return (SortedSet<IDriverViolation>) treeSet;
  }

  private final SortedSet<IDriverViolation> parseViolations(JSONObject jsonMainNode)
      throws JSONException {
    TreeSet<IDriverViolation> treeSet = new TreeSet<IDriverViolation>();
    JSONArray jsonViolationsArray = jsonMainNode.optJSONArray("DriverViolations");
    // A missing DriverViolations key, or one that is not an array, gives length 0 and an empty
    // set.
    int length = jsonViolationsArray == null ? 0 : jsonViolationsArray.length();
    int i = 0;
    while (i < length) {
      // Throws JSONException if an array element is not an object.
      JSONObject jsonChildNode = jsonViolationsArray.getJSONObject(i);
      Intrinsics.checkExpressionValueIsNotNull(jsonChildNode, "jsonChildNode");
      // TreeSet with no comparator: a violation that compares equal to one already added is
      // dropped.
      treeSet.add(parseViolation(jsonChildNode));
      i++;
    }
    return (SortedSet<IDriverViolation>) treeSet;
  }

  private final IDriverViolation parseViolation(JSONObject jsonChildNode) {
    // optString gives an empty string for missing keys. An unknown or empty rule type falls back
    // to BREAK_DRIVE_HOURS after EnumParser logs a warning.
    DrivingRuleType drivingRuleType = EnumParser
        .valueOfOrDefault(DrivingRuleType.class, jsonChildNode.optString("drivingRuleType"),
            DrivingRuleType.BREAK_DRIVE_HOURS);
    String iconLabel = jsonChildNode.optString("iconLabel");
    String message = jsonChildNode.optString("message");
    String timestamp = jsonChildNode.optString("timestamp");
    // The timestamp string is handed to Joda as is. toJson writes it with DateTime.toString, the
    // ISO form this constructor reads.
    DateTime dateTime = new DateTime(timestamp);
    String title = jsonChildNode.optString("title");
    return new DriverViolation(iconLabel, drivingRuleType, message, dateTime,
        title, jsonChildNode.optString("toolTipText"));
  }

  public final String toJson(Set<? extends IDriverViolation> violations) throws JSONException {
    Intrinsics.checkParameterIsNotNull(violations, "violations");
    JSONObject jsonMainNode = new JSONObject();
    JSONArray jsonViolationsArray = new JSONArray();
    for (IDriverViolation v : violations) {
      jsonViolationsArray.put(INSTANCE.violationToJson(v));
    }
    jsonMainNode.put("DriverViolations", jsonViolationsArray);
    String str = jsonMainNode.toString();
    Intrinsics.checkExpressionValueIsNotNull(str, "jsonMainNode.toString()");
    return str;
  }

  private final JSONObject violationToJson(IDriverViolation violation) throws JSONException {
    JSONObject json = new JSONObject();
    // name() gives the text that Enum.valueOf expects when the value is parsed back. A null value
    // removes the key in org.json, so a null title or label reads back as an empty string.
    json.put("drivingRuleType", violation.getDrivingRuleType().name()).put("iconLabel",
        violation.getIconLabel()).put("message", violation.getMessage()).put("timestamp",
        violation.getTimestamp().toString()).put("title", violation.getTitle()).put("toolTipText",
        violation.getToolTipText());
    return json;
  }
}
