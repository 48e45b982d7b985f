/*
 * Helpers for a JavaFX parameter view over drives. Reads of drive indexes, drive names and
 * parameter locations are wrapped so that any thrown error becomes a placeholder instead of an
 * exception. Drive names come from the parameter objects by reflection or from the header-detected
 * columns of a CSV file. Location keys are ordered by letter prefix and then by hex value. Values
 * of type 2 render as uppercase hex. Stages and dialogs are centered over a parent node only once
 * they are shown, when their size is known.
 */
package com.peldenex.gui;
import com.peldenex.data.samcan.Drive;
import com.peldenex.data.samcan.Parameter;

import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ParameterController {

	/**
	 * Injected by the FXML loader from the matching fx:id, so it is null until loading completes.
	 */
	@FXML
	private StackPane tableViewStackPane;

	/** Pseudo-class used for row highlighting. */
	private static final PseudoClass DIFF_PSEUDO = PseudoClass.getPseudoClass("diff");

	/**
	 * Catching Throwable also covers a null drive, whose NullPointerException becomes the same -1
	 * as a failing getter.
	 */
	private int safeIndex(Drive d) {
	     try {
	          return d.getDriveIndex();
	     } catch (Throwable T) {
	          return -1;
	     }
	}

	/**
	 * Text keys are trimmed and numeric keys become at least two uppercase hex digits, e.g. 10
	 * gives "0A" and 300 gives "12C"; a null value or any failure gives "?".
	 */
	private String safeLocationKey(Parameter p) {
	     try {
	          Object raw = null;
	          // The inner catch leaves raw null when the getter throws, so that case also ends as
	          // "?" below.
	          try {
	               raw = p.getParameterLocation();
	          } catch (Throwable T) {
	          }
	          if (raw instanceof String s) {
	               return s.trim();
	          }
	          if (raw instanceof Number n) {
	               return String.format("%02X", n.intValue());
	          }
	          return raw == null ? "?" : String.valueOf(raw).trim();
	     } catch (Throwable T) {
	          return "?";
	     }
	}

     /**
      * Nulls sort last, and keys starting with a letter sort before all others, grouped by that
      * letter. Within a group the rest of the key is compared as hex. "A2" precedes "A10" because
      * 0x2 < 0x10, and "B01" precedes "05" because it has a letter prefix.
      */
     private java.util.Comparator<String> locationComparator() {
          return (s1, s2) -> {
               if (s1 == null) {
                    return (s2 == null) ? 0 : 1;
               }
               if (s2 == null) {
                    return -1;
               }
               // Uppercasing makes prefixes and hex digits case-insensitive; an empty key gets
               // '\0', which falls into the non-letter group.
               s1 = s1.trim().toUpperCase();
               s2 = s2.trim().toUpperCase();
               char p1 = s1.isEmpty() ? '\0' : s1.charAt(0);
               char p2 = s2.isEmpty() ? '\0' : s2.charAt(0);
               boolean p1IsLetter = p1 >= 'A' && p1 <= 'Z';
               boolean p2IsLetter = p2 >= 'A' && p2 <= 'Z';
               if (p1IsLetter && !p2IsLetter) {
                    return -1;
               }
               if (!p1IsLetter && p2IsLetter) {
                    return 1;
               }
               // Two non-letter keys skip this and compare their whole text as hex, e.g. "1F" (31)
               // before "20" (32); note that "C3" counts as prefix C with remainder 3, not as
               // 0xC3.
               if (p1IsLetter && p2IsLetter && p1 != p2) {
                    return Character.compare(p1, p2);
               }

               // Same bucket → compare hex value of remainder when it’s valid hex.
               String h1 = p1IsLetter ? s1.substring(1) : s1;
               String h2 = p2IsLetter ? s2.substring(1) : s2;
               int v1, v2;
               try {
                    v1 = Integer.parseInt(h1, 16);
               } catch (Exception e) {
                    // Text that is not hex, is empty or exceeds int range maps to MAX_VALUE, so
                    // such keys tie with one another and sort after every parsable key in their
                    // group.
                    v1 = Integer.MAX_VALUE;
               }
               try {
                    v2 = Integer.parseInt(h2, 16);
               } catch (Exception e) {
                    v2 = Integer.MAX_VALUE;
               }
               return Integer.compare(v1, v2);
          };
     }

     /**
      * Never returns null: when the drive or its list is null, an immutable empty list is
      * returned.
      */
     private java.util.List<Parameter> getCurrentParametersForDrive(Drive drive) {
          return (drive != null && drive.getParameters() != null)
               ? drive.getParameters()
               : java.util.Collections.emptyList();
     }

     /**
      * Trims, turns em and en dashes into hyphens, collapses whitespace runs and uppercases, so "
      * drive – 1 " becomes "DRIVE - 1"; null becomes "".
      */
     private String canonicalDriveName(String s) {
          if (s == null) {
               return "";
          }
          return s.trim()
               .replace('—', '-')
               .replace('–', '-')
               .replaceAll("\\s+", " ")
               .toUpperCase();
     }

     private String normalizeLocation(String s) {
          return (s == null) ? "" : s.trim().toUpperCase();
     }

     /**
      * True when at least two of the three cells are header words, so "Drive Name", "Location",
      * "5" counts as a header row even with one data-looking cell.
      */
     private boolean isHeaderLike(String a, String b, String c) {
          a = canonicalDriveName(a);
          b = canonicalDriveName(b);
          c = canonicalDriveName(c);
          int score = 0;
          if (isHeaderToken(a)) score++;
          if (isHeaderToken(b)) score++;
          if (isHeaderToken(c)) score++;
          return score >= 2;
     }

     /**
      * Matching is exact and uppercase, so callers pass text through canonicalDriveName first.
      */
     private boolean isHeaderToken(String s) {
          if (s == null) {
               return false;
          }
          return s.equals("DRIVE NAME") || s.equals("LOCATION") || s.equals("DESCRIPTION") || s.equals("VALUE");
     }

     /**
      * The first name seen for each index wins through putIfAbsent; entries with no index, a blank
      * name or a header word as name are skipped.
      */
     private java.util.Map<Integer, String> buildCsvIndexToNameMap(java.util.List<Parameter> raw) {
          java.util.Map<Integer, String> map = new java.util.HashMap<>();
          for (Parameter p : raw) {
               Integer idx = tryGetDriveIndex(p);
               String name = safeString(tryGetDriveName(p)).trim();
               if (idx != null && !name.isBlank() && !isHeaderToken(canonicalDriveName(name))) {
                    map.putIfAbsent(idx, name);
               }
          }
          return map;
     }

     /**
      * Tries public getDriveName, then getDrive, on the runtime class. A missing method or a
      * throwing getter falls through to the next try and finally to "". The result may be any
      * object type.
      */
     private Object tryGetDriveName(Parameter p) {
          try {
               return p.getClass().getMethod("getDriveName").invoke(p);
          } catch (Throwable ignored) {
          }
          try {
               return p.getClass().getMethod("getDrive").invoke(p);
          } catch (Throwable ignored) {
          }
          return "";
     }

     /**
      * Numbers are truncated by intValue, and other values are parsed from their text, e.g. "7"
      * gives 7; any failure, including non-numeric text, gives null.
      */
     private Integer tryGetDriveIndex(Parameter p) {
          try {
               Object val = p.getClass().getMethod("getDriveIndex").invoke(p);
               if (val instanceof Number n) {
                    return n.intValue();
               }
               return val == null ? null : Integer.valueOf(String.valueOf(val));
          } catch (Throwable ignored) {
          }
          return null;
     }

     /**
      * Finds the name and index columns by trimmed lowercase header aliases, taking the first
      * match for each, then keys each row's name by its index. The LinkedHashMap keeps
      * first-appearance file order, and an I/O or parse error returns whatever was gathered so
      * far.
      */
     private java.util.Map<Integer, String> scanCsvDriveNames(java.io.File f) {
          java.util.Map<Integer, String> map = new java.util.LinkedHashMap<>();
          if (f == null || !f.isFile()) {
               return map;
          }
          try (java.io.BufferedReader br = java.nio.file.Files.newBufferedReader(f.toPath())) {
               String header = br.readLine();
               if (header == null) {
                    return map;
               }
               java.util.List<String> headers = parseCsvLine(header);
               int nameCol = -1;
               int idxCol = -1;
               for (int i = 0; i < headers.size(); i++) {
                    String h = headers.get(i) == null ? "" : headers.get(i).trim().toLowerCase();
                    if (nameCol < 0 && (h.equals("drive name") || h.equals("drivename") || h.equals("drive"))) {
                         nameCol = i;
                    }
                    if (idxCol < 0 && (h.equals("drive index") || h.equals("driveindex") || h.equals("index") || h.equals("drive #") || h.equals("drive no") || h.equals("drive id") || h.equals("driveid"))) {
                         idxCol = i;
                    }
               }
               // Without an index column no name can be keyed, so the map stays empty even when a
               // name column exists.
               if (idxCol < 0) {
                    return map;
               }
               String line;
               while ((line = br.readLine()) != null) {
                    java.util.List<String> cols = parseCsvLine(line);
                    if (idxCol >= cols.size()) {
                         continue;
                    }
                    String idxPiece = cols.get(idxCol);
                    if (idxPiece == null || idxPiece.isBlank()) {
                         continue;
                    }
                    Integer idx = null;
                    try {
                         // Decimal is tried first, then a "0x" prefix as hex: "12" gives 12,
                         // "0x1A" gives 26, and "1A" is skipped.
                         idx = Integer.valueOf(idxPiece.trim());
                    } catch (NumberFormatException ignored) {
                         String t = idxPiece.trim().toLowerCase();
                         if (t.startsWith("0x")) {
                              try {
                                   idx = Integer.parseInt(t.substring(2), 16);
                              } catch (Exception ignored2) {
                              }
                         }
                    }
                    if (idx == null) {
                         continue;
                    }
                    // A row without a name column or too short to reach it contributes nothing.
                    String name = (nameCol >= 0 && nameCol < cols.size()) ? cols.get(nameCol) : null;
                    if (name != null) {
                         name = name.trim();
                         if (!name.isEmpty() && !isHeaderToken(canonicalDriveName(name))) {
                              map.putIfAbsent(idx, name);
                         }
                    }
               }
          } catch (Exception ignored) {
          }
          return map;
     }

     /**
      * Splits on commas outside double quotes, and a doubled quote inside quotes yields one
      * literal quote. Fields are not trimmed, so a,"b,c","d""e" gives a, b,c and d"e. The last
      * field is always added, so "a," gives two fields and an empty line gives one.
      */
     private java.util.List<String> parseCsvLine(String line) {
          java.util.List<String> out = new java.util.ArrayList<>();
          if (line == null) {
               return out;
          }
          StringBuilder sb = new StringBuilder();
          boolean inQ = false;
          for (int i = 0; i < line.length(); i++) {
               char ch = line.charAt(i);
               if (ch == '"') {
                    if (inQ && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                         sb.append('"');
                         i++;
                    } else {
                         inQ = !inQ;
                    }
               } else if (ch == ',' && !inQ) {
                    out.add(sb.toString());
                    sb.setLength(0);
               } else {
                    sb.append(ch);
               }
          }
          out.add(sb.toString());
          return out;

     }

     /**
      * Preference order is the parameter's own non-header name, then the mapped name for its
      * index, then "Drive N", then "". A parameter named "Drive Name" with index 3 and no map
      * entry shows "Drive 3".
      */
     private String deriveCsvDisplayDriveName(Parameter p, java.util.Map<Integer, String> idxToName) {
          String name = safeString(tryGetDriveName(p)).trim();
          Integer idx = tryGetDriveIndex(p);
          if (!name.isEmpty() && !isHeaderToken(canonicalDriveName(name))) {
               return name;
          }
          if (idx != null) {
               String mapped = idxToName.get(idx);
               if (mapped != null && !mapped.isBlank()) {
                    return mapped.trim();
               }
               return "Drive " + idx;
          }
          return "";
     }

     /**
      * For type 2, 255 gives "0xFF", the text "0xab" gives "0xAB", and "-1" gives sixteen F's
      * through two's complement. Digit text beyond long range goes through BigInteger. Other types
      * use the value's plain text.
      */
     private String formatValueWithUnit(Parameter p) {
          if (p == null) {
               return "";
          }
          String display = "";
          try {
               // getType is parsed untrimmed, so padded or non-integer text throws and the empty
               // display is returned.
               int t = Integer.parseInt(p.getType());
               Object cv = p.getCurrentValue();
               if (t == 2) {
                    if (cv instanceof java.math.BigInteger bi) {
                         display = "0x" + bi.toString(16).toUpperCase();
                    } else if (cv instanceof Number n) {
                         display = "0x" + Long.toHexString(n.longValue()).toUpperCase();
                    } else if (cv != null) {
                         String s = String.valueOf(cv).trim();
                         if (s.matches("(?i)^0x[0-9a-f]+$")) {
                              display = "0x" + s.substring(2).toUpperCase();
                         } else if (s.matches("^[+-]?\\d+$")) {
                              try {
                                   long v = Long.parseLong(s);

                                   display = "0x" + Long.toHexString(v).toUpperCase();
                              } catch (NumberFormatException ignore) {
                                   try {
                                        java.math.BigInteger bi = new java.math.BigInteger(s);

                                        display = "0x" + bi.toString(16).toUpperCase();
                                   } catch (Exception ignore2) {
                                        display = s;
                                   }
                              }
                         } else {
                              display = s;
                         }
                    }
               } else {
                    display = cv == null ? "" : String.valueOf(cv);
               }

               // The unit is added only when both parts are non-empty, so a missing value never
               // shows a bare unit.
               String unit = safeString(p.getUnit());
               if (!display.isEmpty() && !unit.isEmpty()) {
                    display = display + " " + unit;
               }
          } catch (Throwable ignore) {
          }
          return display;
     }

     /**
      * The type is trimmed before parsing; a null or non-integer type, or a hex conversion that
      * throws, leaves the raw text unchanged.
      */
     private String formatParameterDisplayValue(Parameter p) {
          if (p == null) {
               return "";
          }

          String raw = safeValueString(p);
          try {
               int type = Integer.parseInt(p.getType().trim());
               return type == 2 ? formatHexParameterValue(raw) : raw;
          } catch (Exception ignored) {
               return raw;
          }
     }

     /**
      * "0xff" and "255" both give "0xFF", and other text comes back trimmed. Digit text beyond
      * long range makes parseLong throw to the caller.
      */
     private String formatHexParameterValue(String raw) {
          if (raw == null || raw.trim().isEmpty()) {
               return "";
          }
          String value = raw.trim();
          if (value.matches("(?i)^0x[0-9a-f]+$")) {
               return "0x" + value.substring(2).toUpperCase();
          }
          if (value.matches("^[+-]?\\d+$")) {
               long n = Long.parseLong(value);
               return "0x" + Long.toHexString(n).toUpperCase();
          }
          return value;
     }

     private String safe(String s) {
          return s == null ? "" : s;
     }

     /**
      * Gives "" for a null property or a property holding null; otherwise the trimmed value.
      */
     private String val(javafx.beans.property.StringProperty p) {
          return (p != null && p.get() != null) ? p.get().trim() : "";
     }

     /**
      * Collapses whitespace runs in the result of comparableDescription so that spacing
      * differences do not count.
      */
     private String canonText(String s) {
          return comparableDescription(s).replaceAll("\\s+", " ");
     }

     /**
      * Trimming, collapsing spaces and uppercasing make "1  a" and "1 A" compare equal.
      */
     private String canonValue(String s) {
          return (s == null) ? "" : s.trim().replaceAll("\\s+", " ").toUpperCase();
     }

     /**
      * Blocks the calling thread; on the JavaFX application thread this freezes the UI. An
      * interrupt ends the sleep early and restores the interrupt flag for callers.
      */
     public static void wait(int ms) {
          try {
               Thread.sleep(ms);
          } catch (InterruptedException ignored) {
               Thread.currentThread().interrupt();
          }
     }

     // Center JavaFX Stages and Dialogs on their parent nodes
     // Center a JavaFX Stage on a parent node (e.g., tableViewStackPane)
     private void centerStageOnNode(Stage stage, Node parent) {
          // The parent must already be in a scene placed on screen; otherwise the method returns
          // without changing the stage.
          if (stage == null || parent == null || parent.getScene() == null) {
               return;
          }
          Window owner = parent.getScene().getWindow();
          // localToScreen gives null when the node's scene has no window, which stops the
          // centering.
          Bounds b = parent.localToScreen(parent.getBoundsInLocal());
          if (b == null) {
               return;
          }
          // Position is set in onShown because the stage's width and height are known only after
          // it is shown. With the parent at x 100 and width 800 and a 400-wide stage, x = 100 +
          // (800 - 400) / 2 = 300. This replaces any earlier onShown handler.
          stage.setOnShown(e -> {
               stage.setX(b.getMinX() + (b.getWidth() - stage.getWidth()) / 2);
               stage.setY(b.getMinY() + (b.getHeight() - stage.getHeight()) / 2);
          });
          // JavaFX allows initOwner only before the stage is first shown, so this method must run
          // before show().
          if (owner != null) {
               stage.initOwner(owner);
          }
     }

     /**
      * Owner and modality are set before showing, as JavaFX requires; WINDOW_MODAL blocks only the
      * owner window. Unlike the stage version, the parent's bounds are read at show time.
      */
     private void centerDialogOnNode(javafx.scene.control.Dialog<?> dialog, Node parent) {
          if (dialog == null || parent == null || parent.getScene() == null) {
               return;
          }
          dialog.initOwner(parent.getScene().getWindow());
          dialog.initModality(Modality.WINDOW_MODAL);
          dialog.setOnShown(e -> {
               // A Dialog is backed by the window of its DialogPane's Scene
               Window dlgWindow = dialog.getDialogPane().getScene().getWindow();
               Bounds b = parent.localToScreen(parent.getBoundsInLocal());
               if (dlgWindow != null && b != null) {
                    dlgWindow.setX(b.getMinX() + (b.getWidth() - dlgWindow.getWidth()) / 2);
                    dlgWindow.setY(b.getMinY() + (b.getHeight() - dlgWindow.getHeight()) / 2);
               }
          });
     }

}
