/*
 * Normalises a Greek place name for display: a leading administrative label is stripped, then a
 * fixed set of genitive spellings, some of them variants of the same town, is swapped for the
 * usual form, and anything else passes through trimmed.
 */
package gr.zalratro.forecast.widget;

final class PlaceNames {
    // Strips administrative prefixes and maps genitive forms to the usual place name.
    static String canonical(String name) {
        // Null yields an empty string; only one prefix is removed, it must start the string and be
        // followed by whitespace, and leading spaces stop it from matching.
        String cleaned = name == null ? "" : name.replaceFirst("^(Δήμος|Δημοτική Ενότητα|Κοινότητα)\\s+", "").trim();
        switch (cleaned) {
            case "Καρδίτσας": return "Καρδίτσα";
            case "Ρεθύμνης": return "Ρέθυμνο";
            case "Θεσσαλονίκης": return "Θεσσαλονίκη";
            case "Κερατσινίου": return "Κερατσίνι";
            case "Αθηναίων": return "Αθήνα";
            case "Χίου": return "Χίος";
            case "Ηρακλείου": return "Ηράκλειο";
            case "Κέρκυρας": return "Κέρκυρα";
            case "Βόλου": return "Βόλος";
            case "Λάρισας": return "Λάρισα";
            case "Πειραιώς": return "Πειραιάς";
            case "Λαρίσης": return "Λάρισα";
            case "Αργοστολίου": return "Αργοστόλι";
            case "Αθηνών": return "Αθήνα";
            case "Πειραιά": return "Πειραιάς";
            case "Πατρών": return "Πάτρα";
            default: return cleaned;
        }
    }
}
