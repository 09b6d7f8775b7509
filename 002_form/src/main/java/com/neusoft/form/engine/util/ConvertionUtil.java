/*
 * Converts between database column values and display strings, keyed by java.sql.Types codes.
 * toString renders a value for HTML output and escapes text through escape. toObject parses form
 * input back into a typed Java object, choosing a date format from the separators it finds and
 * from the presence of 时, 分, 秒 or colons. Empty input and failed conversions come back as
 * NULLObject markers with an error flag, never as null. formDate formats dates with a caller
 * pattern and hands non-Java patterns to ChineseDateUtil. The SimpleDateFormat fields are static
 * and shared, and the three methods that use them are synchronized on the class.
 */
package com.neusoft.form.engine.util;

import com.neusoft.form.date.ChineseDateUtil;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.TIMESTAMP;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.log4j.Logger;

public class ConvertionUtil {

  /**
   * Whole-date regexes with a four-digit year and a one- or two-digit month and day, separated
   * respectively by dashes, slashes, dots or 年/月/日.
   */
  public static final String datePattern1 = "\\d{4}-\\d{1,2}-\\d{1,2}";
  public static final String datePattern2 = "\\d{4}/\\d{1,2}/\\d{1,2}";
  public static final String datePattern3 = "\\d{4}\\.\\d{1,2}\\.\\d{1,2}";
  public static final String datePattern4 = "\\d{4}年\\d{1,2}月\\d{1,2}日";

  /**
   * Uses English month names, e.g. "August 12,2002"; toObject picks it for any value, and formDate
   * for any pattern, with a comma after the first character.
   */
  public static SimpleDateFormat dateFormatEnglish = new SimpleDateFormat("MMMMM dd,yyyy", Locale.ENGLISH);

  // 2002-08-12 15时23分28秒
  public static SimpleDateFormat dateFormatA1 = new SimpleDateFormat("yyyy-MM-dd HH时mm分ss秒");
  /**
   * Each group A to D runs from most to least precise: formats 1-3 use 时/分/秒 suffixes, 4-6 use
   * colons down to the hour alone, and 7 is the date alone. The digit in a name means the same in
   * every group.
   */
  public static SimpleDateFormat dateFormatA2 = new SimpleDateFormat("yyyy-MM-dd HH时mm分");
  public static SimpleDateFormat dateFormatA3 = new SimpleDateFormat("yyyy-MM-dd HH时");
  public static SimpleDateFormat dateFormatA4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public static SimpleDateFormat dateFormatA5 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  public static SimpleDateFormat dateFormatA6 = new SimpleDateFormat("yyyy-MM-dd HH");
  public static SimpleDateFormat dateFormatA7 = new SimpleDateFormat("yyyy-MM-dd");

  //2002/08/12 15时23分28秒
  public static SimpleDateFormat dateFormatB1 = new SimpleDateFormat("yyyy/MM/dd HH时mm分ss秒");
  public static SimpleDateFormat dateFormatB2 = new SimpleDateFormat("yyyy/MM/dd HH时mm分");
  public static SimpleDateFormat dateFormatB3 = new SimpleDateFormat("yyyy/MM/dd HH时");
  public static SimpleDateFormat dateFormatB4 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  public static SimpleDateFormat dateFormatB5 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
  public static SimpleDateFormat dateFormatB6 = new SimpleDateFormat("yyyy/MM/dd HH");
  public static SimpleDateFormat dateFormatB7 = new SimpleDateFormat("yyyy/MM/dd");

  //2002.08.12 15时23分28秒
  public static SimpleDateFormat dateFormatC1 = new SimpleDateFormat("yyyy.MM.dd HH时mm分ss秒");
  public static SimpleDateFormat dateFormatC2 = new SimpleDateFormat("yyyy.MM.dd HH时mm分");
  public static SimpleDateFormat dateFormatC3 = new SimpleDateFormat("yyyy.MM.dd HH时");
  public static SimpleDateFormat dateFormatC4 = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
  public static SimpleDateFormat dateFormatC5 = new SimpleDateFormat("yyyy.MM.dd HH:mm");
  public static SimpleDateFormat dateFormatC6 = new SimpleDateFormat("yyyy.MM.dd HH");
  public static SimpleDateFormat dateFormatC7 = new SimpleDateFormat("yyyy.MM.dd");

  //2002年08月12日 15时23分28秒
  public static SimpleDateFormat dateFormatD1 = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
  public static SimpleDateFormat dateFormatD2 = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");
  public static SimpleDateFormat dateFormatD3 = new SimpleDateFormat("yyyy年MM月dd日 HH时");
  public static SimpleDateFormat dateFormatD4 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
  public static SimpleDateFormat dateFormatD5 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
  public static SimpleDateFormat dateFormatD6 = new SimpleDateFormat("yyyy年MM月dd日 HH");
  public static SimpleDateFormat dateFormatD7 = new SimpleDateFormat("yyyy年MM月dd日");

  //2002-08-12 15:23:28
  public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

  public static Calendar calendar = Calendar.getInstance();

  /**
   * Receives the exception when a toObject conversion fails; the call still returns an error
   * NULLObject rather than throwing.
   */
  private static Logger logger = Logger.getLogger(ConvertionUtil.class);

  /**
   * 将Object数据按类型转换成String
   *
   * @param Object value,int type
   * @return String
   */
  public static synchronized String toString(Object value, int type) {
    String result = "";
    // Null becomes "" in every branch. Only the text types, TIME and the default branch
    // HTML-escape, so numbers pass through as value + "" unchanged.
    switch (type) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.NUMERIC:
      case Types.DECIMAL:

        result = ((value == null) ? "" : value + "");
        break;
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        result = ((value == null) ? "" : value + "");
        result = escape(result);
        break;
      case Types.DATE:
        try {
          // DateFormat.format accepts a Date or a Number (epoch milliseconds); any other object,
          // such as a String date, throws IllegalArgumentException, which is caught below to give
          // "".
          result = ((value == null) ? "" : dateFormatA4.format(value));
        } catch (IllegalArgumentException e) {
          result = "";
        }
        break;
      case Types.TIME:
        if (result == null) {
          result = "";
        }
        // The default branch below overwrites this converted value, so a TIME value ends up as
        // escape(value + "").
        result = ((value == null) ? "" : ConvertUtils.convert(value));
        // falls through to default
      default:
        result = (value == null) ? "" : escape(value + "");
        break;
      // Its position after default does not affect matching. An Oracle TIMESTAMP is first turned
      // into java.sql.Timestamp; anything else, including null, goes to dateFormatA4, and the
      // catch maps its failures to "".
      case Types.TIMESTAMP:
        try {
          if (value instanceof TIMESTAMP)
            result = (value == null) ? "" : timestampFormat.format(((TIMESTAMP) value).timestampValue());
          else
            result = dateFormatA4.format(value);
        } catch (Exception e) {
          result = "";
        }
        break;
    }

    return result;
  }

  /**
   * 将String按照DBType转成回Object
   *
   * @param String value
   * @param int dataType
   * @return Object
   */
  public static synchronized Object toObject(String value, int dataType, boolean clearSpaceKey) {
    Object result = null;
    // Null and "" are checked before trimming, so with clearSpaceKey a blank "  " still goes
    // through conversion; as INTEGER, for example, it fails and gives NULLObject(type, true).
    if (value == null || value.equals("")) {
      // Empty input is not a failure: error is false, which tells it apart from a parse error.
      result = new NULLObject(dataType, false);
    } else {
      if (clearSpaceKey)
        value = value.trim();
      // Every exception, such as NumberFormatException from "12a" as INTEGER or a ParseException
      // from a date format, is caught below, leaving result null.
      try {
        switch (dataType) {
          // SQL Type            Java Type
          /*
            BIT                BOOLEAN
            TINYINT            INTEGER
            SMALLINT           INTEGER
            INTEGER            INTEGER
            BIGINT             BIGINTEGER
            FLOAT              FLOAT
            REAL               FLOAT
            DOUBLE             DOUBLE
            NUMERIC            BIGDECIMAL
            DECIMAL            BIGDECIMAL
            CHAR               STRING
            VARCHAR            STRING
          */
          case Types.BIT:
            result = ConvertUtils.convert(value, Boolean.class);
            break;
          case Types.TINYINT:
            // TINYINT, SMALLINT and INTEGER all give Integer with no narrower range check, so
            // "300" as TINYINT becomes 300.
            result = Integer.valueOf(value);
            break;
          case Types.SMALLINT:
            result = Integer.valueOf(value);
            break;
          case Types.INTEGER:
            result = Integer.valueOf(value);
            break;
          case Types.BIGINT:
            result = ConvertUtils.convert(value, BigInteger.class);
            break;
          case Types.FLOAT:
            result = Float.valueOf(value);
            break;
          case Types.REAL:
            result = Float.valueOf(value);
            break;
          case Types.DOUBLE:
            result = Double.valueOf(value);
            break;
          case Types.NUMERIC:
            // BigDecimal accepts forms like "1.5E3" but rejects grouping commas, so "1,500" ends
            // as an error NULLObject.
            result = new BigDecimal(value);
            break;
          case Types.DECIMAL:
            result = new BigDecimal(value);
            break;
          case Types.CHAR:
            result = ConvertUtils.convert(value, String.class);
            break;
          case Types.VARCHAR:
            result = ConvertUtils.convert(value, String.class);
            break;
          case Types.BINARY:
          case Types.VARBINARY:
          case Types.LONGVARBINARY:
          case Types.BLOB:
            // Binary and text large-object types both become a stream over value.getBytes(), which
            // uses the platform default charset.
            result = new ByteArrayInputStream(value.getBytes());
            break;
          case Types.LONGVARCHAR:
          case Types.CLOB:
            result = new ByteArrayInputStream(value.getBytes());
            break;
          case Types.DATE:
          case Types.TIMESTAMP:
            java.util.Date date = null;
            // A value without 年 whose text before 时 is not all digits has its time part rewritten
            // through ChineseDateUtil.changeData before routing. A value with 时 but no space makes
            // substring throw and ends as an error NULLObject.
            if (value.indexOf("年") < 0 && value.indexOf("时") > 0) {
              String temp = value.substring(value.indexOf(" "), value.indexOf("时")).trim();
              if (!match("[\\d]*", temp)) {
                String newDateStr = ChineseDateUtil.changeData(value, true);
                // The date prefix is cut from value at the space index found in newDateStr, so both
                // must put the space at the same offset.
                value = value.substring(0, newDateStr.indexOf(" ")).trim() + " " + newDateStr.substring(newDateStr.indexOf(" ") + 1);
              }
            }

            // The first separator found after index 0 decides the group, checked in the order -,
            // /, ., 年, comma. For example, "2002.08.12 15:23" has no dash or slash and goes to the
            // C formats.
            if (value.indexOf("-") > 0) {
              // Within a group a 时 suffix wins over colons, and 分 and 秒 then pick format 2 or 1;
              // e.g. "2002-08-12 15时23分" parses with A2.
              if (value.indexOf("时") > 0) {
                if (value.indexOf("分") > 0) {
                  if (value.indexOf("秒") > 0) {
                    date = dateFormatA1.parse(value);
                  } else {
                    date = dateFormatA2.parse(value);
                  }
                } else {
                  date = dateFormatA3.parse(value);
                }
              } else {
                if (value.indexOf(":") > 0) {
                  // Two colons give A4, e.g. "2002-8-12 15:23:28"; one colon after the hour
                  // A5, e.g. "2002-8-12 15:23"; one colon right after the space A6. If no branch
                  // matches, date stays null and getTime() throws, giving an error NULLObject.
                  if (value.indexOf(":") < value.lastIndexOf(":")) {
                    date = dateFormatA4.parse(value);
                  } else if (value.lastIndexOf(":") > value.indexOf(" ") + 1) {
                    date = dateFormatA5.parse(value);
                  } else if (value.lastIndexOf(":") > value.indexOf(" ")) {
                    date = dateFormatA6.parse(value);
                  }
                } else {
                  // Without colons, any text after the first space is read as the hour:
                  // "2002-08-12 15" uses A6, while "2002-08-12" or an untrimmed "2002-08-12 " uses
                  // A7.
                  if (value.indexOf(" ") > 0 && value.substring(value.indexOf(" ")).trim().length() > 0) {
                    date = dateFormatA6.parse(value);
                  } else {
                    date = dateFormatA7.parse(value);
                  }
                }
              }
            } else if (value.indexOf("/") > 0) {
              // Same decision tree as the dash group, with the B formats; the dot branch below
              // repeats it with the C formats.
              if (value.indexOf("时") > 0) {
                if (value.indexOf("分") > 0) {
                  if (value.indexOf("秒") > 0) {
                    date = dateFormatB1.parse(value);
                  } else {
                    date = dateFormatB2.parse(value);
                  }
                } else {
                  date = dateFormatB3.parse(value);
                }
              } else {
                if (value.indexOf(":") > 0) {
                  if (value.indexOf(":") < value.lastIndexOf(":")) {
                    date = dateFormatB4.parse(value);
                  } else if (value.lastIndexOf(":") > value.indexOf(" ") + 1) {
                    date = dateFormatB5.parse(value);
                  } else if (value.lastIndexOf(":") > value.indexOf(" ")) {
                    date = dateFormatB6.parse(value);
                  }
                } else {
                  if (value.indexOf(" ") > 0 && value.substring(value.indexOf(" ")).trim().length() > 0) {
                    date = dateFormatB6.parse(value);
                  } else {
                    date = dateFormatB7.parse(value);
                  }
                }
              }
            } else if (value.indexOf(".") > 0) {
              if (value.indexOf("时") > 0) {
                if (value.indexOf("分") > 0) {
                  if (value.indexOf("秒") > 0) {
                    date = dateFormatC1.parse(value);
                  } else {
                    date = dateFormatC2.parse(value);
                  }
                } else {
                  date = dateFormatC3.parse(value);
                }
              } else {
                if (value.indexOf(":") > 0) {
                  if (value.indexOf(":") < value.lastIndexOf(":")) {
                    date = dateFormatC4.parse(value);
                  } else if (value.lastIndexOf(":") > value.indexOf(" ") + 1) {
                    date = dateFormatC5.parse(value);
                  } else if (value.lastIndexOf(":") > value.indexOf(" ")) {
                    date = dateFormatC6.parse(value);
                  }
                } else {
                  if (value.indexOf(" ") > 0 && value.substring(value.indexOf(" ")).trim().length() > 0) {
                    date = dateFormatC6.parse(value);
                  } else {
                    date = dateFormatC7.parse(value);
                  }
                }
              }
            } else if (value.indexOf("年") > 0) {
              // A year that is not all digits is parsed with a pattern derived from the value
              // itself. When that pattern has a colon, the time text is copied unchanged from the
              // original value.
              if (!match("[\\d]*", value.substring(0, value.indexOf("年")))) {
                String patt = ChineseDateUtil.getJavaPaFromChValue(value);
                String newDateStr = ChineseDateUtil.changeData(value, true);
                SimpleDateFormat dateFormat = new SimpleDateFormat(patt);
                if (patt.indexOf(":") > 0) {
                  newDateStr = newDateStr.substring(0, newDateStr.indexOf(" ")).trim() + " " + value.substring(value.indexOf(" ") + 1);
                }
                date = dateFormat.parse(newDateStr);
              } else {
                // Unlike the earlier step, the date part here is cut at value's own space, while
                // the time part comes from after the space in changeData's output.
                if (value.indexOf("时") > 0) {
                  String temp = value.substring(value.indexOf(" "), value.indexOf("时")).trim();
                  if (!match("[\\d]*", temp)) {
                    String newDateStr = ChineseDateUtil.changeData(value, true);
                    value = value.substring(0, value.indexOf(" ")).trim() + " " + newDateStr.substring(newDateStr.indexOf(" ") + 1);
                  }
                }
                if (value.indexOf("时") > 0) {
                  if (value.indexOf("分") > 0) {
                    if (value.indexOf("秒") > 0) {
                      date = dateFormatD1.parse(value);
                    } else {
                      date = dateFormatD2.parse(value);
                    }
                  } else {
                    date = dateFormatD3.parse(value);
                  }
                } else {
                  if (value.indexOf(":") > 0) {
                    if (value.indexOf(":") < value.lastIndexOf(":")) {
                      date = dateFormatD4.parse(value);
                    } else if (value.lastIndexOf(":") > value.indexOf(" ") + 1) {
                      date = dateFormatD5.parse(value);
                    } else if (value.lastIndexOf(":") > value.indexOf(" ")) {
                      date = dateFormatD6.parse(value);
                    }
                  } else {
                    if (value.indexOf(" ") > 0 && value.substring(value.indexOf(" ")).trim().length() > 0) {
                      date = dateFormatD6.parse(value);
                    } else {
                      date = dateFormatD7.parse(value);
                    }
                  }
                }
              }
            } else if (value.indexOf(",") > 0) {
              date = dateFormatEnglish.parse(value);
            } else {
              // Reached only when none of -, /, ., 年 or a comma appears after the first character;
              // the text is parsed against yyyy-MM-dd HH:mm:ss.
              date = timestampFormat.parse(value);
            }
            // DATE and TIMESTAMP alike yield java.sql.Timestamp, so a DATE keeps any parsed time
            // of day.
            result = new Timestamp(date.getTime());
            break;
          case Types.TIME:
            // Only text starting with HH:mm:ss parses; "15:23" throws ParseException and gives an
            // error NULLObject.
            result = new java.sql.Time(timeFormat.parse(value).getTime());
            break;
          default:
            // Any other type code returns the text itself, trimmed if clearSpaceKey was set.
            result = value + "";
        }
      } catch (Exception ex) {
        logger.error("错误信息：", ex);
      }
      // Failures reach here with result still null; error set to true separates them from the
      // empty-input marker.
      if (result == null) {
        result = new NULLObject(dataType, true);
      }
    }
    return result;
  }

  /**
   * Represents a null column value together with its SQL type code. error is false for empty input
   * and true when conversion failed, and toString gives "" so the marker prints as blank text.
   */
  public static class NULLObject {
    public final int type;
    public final boolean error;

    public NULLObject(int type, boolean error) {
      this.type = type;
      this.error = error;
    }

    public String toString() {
      return "";
    }
  }

  public static boolean match(String regexStr, String source) {
    // matches() requires the whole string to match, so "[\\d]*" also accepts "".
    Pattern pattern = Pattern.compile(regexStr, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(source);
    return matcher.matches();
  }

  /**
   * HTML再現のために、HTMLタグをエスケープする。
   *
   * @param content 元の文字列
   * @return String エスケープ後の文字列
   */
  public static String escape(String content) {
    // Null gives "". Each character is mapped once, so a second call turns "&amp;" into
    // "&amp;amp;".
    if (content == null)
      return "";
    // Seven characters become entities: < > & " ' / and the backtick. Everything else, including
    // non-ASCII text, is copied unchanged.
    StringBuffer strBuffer = new StringBuffer();
    for (int i = 0; i < content.length(); i++) {
      char c = content.charAt(i);
      if (c == '<') {
        strBuffer.append("&lt;");
      } else if (c == '>') {
        strBuffer.append("&gt;");
      } else if (c == '&') {
        strBuffer.append("&amp;");
      } else if (c == '"') {
        strBuffer.append("&quot;");
      } else if (c == '\'') {
        strBuffer.append("&#39;");
      } else if (c == '/') {
        strBuffer.append("&#47;");
      } else if (c == '`') {
        strBuffer.append("&#96;");
      } else {
        strBuffer.append(c);
      }
    }
    return strBuffer.toString();
  }

  /**
   * 日付をPatternに基づいて文字列に変換
   *
   * @param date    日付
   * @param pattern 日付パターン
   * @return String
   */
  public static synchronized String formDate(Date date, String pattern) {
    // A comma after the first character selects the fixed English format and ignores the rest of
    // the pattern; a null pattern throws NullPointerException here.
    if (pattern.indexOf(",") > 0) {
      return dateFormatEnglish.format(date);
    } else {
      String javaPattern = null;
      java.text.SimpleDateFormat dateFormat = null;
      String digitalValue = null;
      // A pattern starting with yyyy is used directly unless it contains 某时. In that case the
      // digit date half is kept and the time half comes from ChineseDateUtil.changeData.
      if (pattern.indexOf("yyyy") == 0) {
        if (pattern.indexOf("某时") > 0) {
          javaPattern = ChineseDateUtil.getJavaPaFromChPa(pattern);
          dateFormat = new SimpleDateFormat(javaPattern);
          digitalValue = dateFormat.format(date);
          String chiValue = ChineseDateUtil.changeData(digitalValue, false);
          // chiValue is cut at digitalValue's space offset, so changeData must leave the space at
          // the same position for the two halves to line up.
          return digitalValue.substring(0, digitalValue.indexOf(" ")).trim() + " " + chiValue.substring(digitalValue.indexOf(" ")).trim();
        } else {
          dateFormat = new SimpleDateFormat(pattern);
          return dateFormat.format(date);
        }
      } else {
        // Any other pattern is converted by getJavaPaFromChPa, formatted as digits and passed
        // through changeData. With 某时 the whole converted string is returned; otherwise only the
        // date half is converted, and only when HH appears after the first character.
        javaPattern = ChineseDateUtil.getJavaPaFromChPa(pattern);
        dateFormat = new SimpleDateFormat(javaPattern);
        digitalValue = dateFormat.format(date);
        if (pattern.indexOf("某时") > 0) {
          return ChineseDateUtil.changeData(digitalValue, false);
        } else {
          String chiValue = ChineseDateUtil.changeData(digitalValue, false);
          if (pattern.indexOf("HH") > 0) {
            return chiValue.substring(0, chiValue.indexOf(" ")).trim() + " " + digitalValue.substring(digitalValue.indexOf(" ")).trim();
          } else {
            return chiValue;
          }
        }
      }
    }
  }
}
