package unnamed;

public final class UserKey
  implements Comparable
{
  private String name;
  private double minValue = 0.0D;
  private double maxValue = 0.0D;
  private String tag;

  /**
   * A value of "a|b" becomes a range, with its ends swapped if needed so min <= max. "2|1" gives
   * min 1, max 2. A single value gives min == max. A leading '|' (pos 0) is not split.
   */
  public UserKey(String name, String value, String tag)
  {
    if (name != null)
    {
      // The name is lowercased, so names compare case-insensitively. Tags do not.
      this.name = name.toLowerCase();
    }
    if (value != null) {
      int pos = value.indexOf('|');
      if (pos > 0) {
        String[] values = value.split("\\|");
        double v1 = HostUtil.ipToNumber(values[0]);
        double v2 = HostUtil.ipToNumber(values[1]);
        if (Double.compare(v1, v2) < 0) {
          this.minValue = v1;
          this.maxValue = v2;
        } else {
          this.minValue = v2;
          this.maxValue = v1;
        }
      } else {
        this.maxValue = HostUtil.ipToNumber(value);
        this.minValue = this.maxValue;
      }
    }
    this.tag = tag;
  }

  // 3: neither value set, 2 / -2: only the first / second value set
  private static int compareDoubles(double d1, double d2)
  {
    if ((d1 == 0.0D) && (d2 == 0.0D)) {
      return 3;
    }
    if ((d1 > 0.0D) && (d2 > 0.0D)) {
      int r = Double.compare(d1, d2);
      if (r < 0) return -1; else if (r == 0) return 0;
      return 1;
    }
    if (d1 > 0.0D) return 2;
    return -2;
  }

  // 3: both null, 2 / -2: only the first / second string set
  private static int compareStrings(String s1, String s2)
  {
    if ((s1 == null) && (s2 == null)) {
      return 3;
    }
    if ((s1 != null) && (s2 != null)) {
      int r = s1.compareTo(s2);
      if (r < 0) return -1; else if (r == 0) return 0;
      return 1;
    }
    if (s1 == null) return -2;
    return 2;
  }

  /**
   * A version of 0.0 counts as unset. A single version compares equal to a range when it lies
   * within [min, max], ends included. With min 1 and max 2, both 1 and 2 match.
   */
  public final int compareTo(Object other) {
    UserKey vr = (UserKey)other;

    int c1 = compareStrings(this.name, vr.name);

    int c2 = compareDoubles(this.minValue, this.maxValue);
    int c2v = compareDoubles(vr.minValue, vr.maxValue);
    int c3;
    if ((c2 == 3) || (c2v == 3) || ((c2 == 0) && (c2v == 0))) {
      c3 = compareDoubles(this.minValue, vr.minValue);
    } else
    {
      if (c2 == 0) {
        c3 = compareDoubles(this.minValue, vr.minValue);
        if (c3 == 1) {
          c3 = compareDoubles(this.minValue, vr.maxValue);
          if (c3 == -1)
            c3 = 0;
        }
      } else {
        if (c2v == 0) {
          // The mirror of the case above: a range holding the single value compares equal.
          c3 = compareDoubles(this.minValue, vr.minValue);
          if (c3 == -1) {
            c3 = compareDoubles(this.maxValue, vr.minValue);
            if (c3 == 1)
              c3 = 0;
          }
        }
        else {
          c3 = compareDoubles(this.minValue, vr.minValue);
          if (c3 == 0)
            c3 = compareDoubles(this.maxValue, vr.maxValue);
        }
      }
    }
    int c4 = compareStrings(this.tag, vr.tag);
    if ((c1 == 3) && (c3 == 3) && (c4 == 3)) return 0;
    // The ranges compare equal as soon as any one of name, version or tag matches. Otherwise the
    // first field that is set decides.
    if ((c1 == 0) || (c3 == 0) || (c4 == 0)) return 0;
    if (c1 != 3) return c1;
    if (c3 != 3) return c3;
    return c4;
  }
}
