/*
 * Maps each ELM tax domain between its three codes: the domain value in the XML message, the
 * message subtype used in Message, and a fragment expected in file names, plus a display name for
 * subjects. Two static maps built once from values() serve exact lookups by domain and by subtype,
 * while file names are matched by substring search over all constants, longest fragment first.
 * Every lookup returns null when nothing matches.
 */
package ch.admin.smclient.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@Getter
public enum ElmDomains {

  // official domains (defined in the xml documents)
  LA("TAX", "la", "Tax", "Lohnausweis"),
  QST("TAS", "qst", "TaxAtSource", "Quellensteuer Abrechnung"),
  XB("TAC", "txb", "TaxCrossborder", "Crossborder"),

  LA5("TAX5", "la5", "Tax5", "Lohnausweis"),
  ORD5("ORD5", "ord5", "ORD5", "Lohnausweis"),
  QST5("TAS5", "qst5", "TaxAtSource5", "Quellensteuer Abrechnung 5"),
  XB5("TAC5", "txb5", "TaxCrossborder5", "Crossborder 5"),
  UC5("TUC5", "tuc5", "TUC5", "Unemployment Certificate 5");

  /**
   * Collectors.toMap throws on duplicate keys, so every constant needs a distinct swissdecDomain
   * and smcSubtype, or class initialisation fails.
   */
  private static Map<String, ElmDomains> fromSwissdecDomainsMap =
      Arrays.stream(ElmDomains.values())
          .collect(Collectors.toMap(ElmDomains::getSwissdecDomain, Function.identity()));

  private static Map<String, ElmDomains> fromSmcSubtypeMap =
      Arrays.stream(ElmDomains.values())
          .collect(Collectors.toMap(ElmDomains::getSmcSubtype, Function.identity()));

  /**
   * @param swissdecDomain the value of the swissdec domain in the xml message, e.g. TAC, TAS
   * @return the enum or null if a value can not be found.
   */
  public static ElmDomains fromSwissdecDomain(String swissdecDomain) {
    // An exact match is tried first; on a miss the key is retried upper-cased with Locale.ROOT, so
    // "tac" resolves to XB. The argument must not be null, because the retry calls toUpperCase on
    // it.
    ElmDomains result = fromSwissdecDomainsMap.get(swissdecDomain);
    if (result == null) {
      result = fromSwissdecDomainsMap.get(swissdecDomain.toUpperCase(Locale.ROOT));
    }
    return result;
  }

  /**
   * @param smcSubtype the value of the submessagetype within class Message, e.g. txb, qst
   * @return the enum or null if a value can not be found.
   */
  public static ElmDomains fromSmcSubtype(String smcSubtype) {
    // Exact and case-sensitive: "txb" finds XB, "TXB" finds nothing.
    return fromSmcSubtypeMap.get(smcSubtype);
  }

  /**
   * @param filename the filename to check for a domain.
   * @return The domain known by this filename or null
   */
  public static ElmDomains fromFilename(String filename) {
    // Shorter fragments are contained in longer ones, hence longest first:
    // "data_1_TaxAtSource5.zip" contains "Tax", "TaxAtSource" and "TaxAtSource5", and descending
    // order lets the 12-character "TaxAtSource5" win, giving QST5. Matching ignores case; equal
    // lengths keep enum order because the sort is stable.
    Comparator<ElmDomains> byFileNamingConventionLength =
        Comparator.comparing(e -> e.getFileNamingConvention().length());
    return Arrays.stream(ElmDomains.values())
        .sorted(byFileNamingConventionLength.reversed())
        .filter(e -> StringUtils.containsIgnoreCase(filename, e.getFileNamingConvention()))
        .findFirst()
        .orElse(null);
  }

  /** value of swissdec domain in the xml message, e.g. TAC, TAS */
  @NonNull private String swissdecDomain;
  /** value of the submessagetype within class Message, e.g. txb, qst */
  @NonNull private String smcSubtype;
  @NonNull private String fileNamingConvention;
  @NonNull private String displayName;

  ElmDomains(
      @NonNull String swissdecDomain,
      @NonNull String smcSubtype,
      @NonNull String fileNamingConvention,
      @NonNull String displayName) {
    this.swissdecDomain = swissdecDomain;
    this.smcSubtype = smcSubtype;
    this.fileNamingConvention = fileNamingConvention;
    this.displayName = displayName;
  }
}
