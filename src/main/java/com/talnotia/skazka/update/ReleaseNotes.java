/*
 * Turns release-note Markdown into text for the interface language. localizedMarkdown cuts the
 * input down to one language block. text and document both start from that block: text flattens it
 * to plain lines with bullets, and document splits it into a summary paragraph plus sections of
 * items. Sections are grouped by kinds taken from recognised headings. Both stop at a Screenshots
 * or Verification heading.
 */
package com.talnotia.skazka.update;

/** Extracts localized plain text and sections from release-note Markdown. */
public final class ReleaseNotes {
    /**
     * Matches a whole line that is only a language marker, optionally as a Markdown heading with
     * trailing hashes, such as "## EN / English" or "Русский".
     */
    private static final java.util.regex.Pattern LANGUAGE_HEADING =
            java.util.regex.Pattern.compile(
                    "^[ \\t]*(?:#{1,6}[ \\t]+)?(RU(?:[ \\t]*[/—-][ \\t]*Русский)?|Русский(?:[ \\t]*[/—-][ \\t]*RU)?|EN(?:[ \\t]*[/—-][ \\t]*English)?|English(?:[ \\t]*[/—-][ \\t]*EN)?)[ \\t]*#*[ \\t]*$",
                    java.util.regex.Pattern.CASE_INSENSITIVE
                            | java.util.regex.Pattern.MULTILINE
                            | java.util.regex.Pattern.UNICODE_CASE);

    private ReleaseNotes() {
    }

    /** Extracts one authored release-note language; unmarked notes remain valid as a primary block. */
    public static String localizedMarkdown(String rawMarkdown, boolean englishInterface) {
        // Null becomes empty and input is capped at 32,000 characters before matching.
        String sourceText = rawMarkdown == null ? "" : rawMarkdown.substring(
                0,
                Math.min(rawMarkdown.length(), 32_000)
        ).replace("\r\n", "\n");
        java.util.regex.Matcher matcher = LANGUAGE_HEADING.matcher(sourceText);
        int selectedStart = -1;
        int selectedEnd = sourceText.length();
        boolean sawHeading = false;
        // The first heading in the wanted language opens the block and the next heading of any
        // language closes it. For "## RU\nпривет\n## EN\nhello" with englishInterface true, RU is
        // skipped and EN opens the block, which runs to the end, giving "hello".
        while (matcher.find()) {
            sawHeading = true;
            if (selectedStart >= 0) {
                selectedEnd = matcher.start();
                break;
            }
            String marker = matcher.group(1).toLowerCase(java.util.Locale.ROOT);
            boolean selected = marker.startsWith("en") == englishInterface;
            if (selected) {
                selectedStart = matcher.end();
            }
        }
        if (selectedStart >= 0) {
            return sourceText.substring(selectedStart, selectedEnd).trim();
        }
        // When headings exist but none is in the wanted language the result is empty; text with no
        // language headings is returned whole, untrimmed.
        return sawHeading ? "" : sourceText;
    }

    public static String text(String russian, String english, boolean englishInterface) {
        // Picks the English or Russian source up front, which is then still filtered by
        // localizedMarkdown.
        return text(englishInterface ? english : russian, englishInterface);
    }

    public static Document document(String russian, String english, boolean englishInterface) {
        return document(englishInterface ? english : russian, englishInterface);
    }

    public static Document document(String rawMarkdown, boolean englishInterface) {
        // Parses line by line: unbulleted text before any blank line or section heading forms the
        // summary, and everything after becomes items of the current section kind, starting as
        // "changes".
        String source = localizedMarkdown(rawMarkdown, englishInterface);
        StringBuilder summary = new StringBuilder();
        java.util.List<Section> sections = new java.util.ArrayList<>();
        String currentKind = "changes";
        java.util.List<String> items = new java.util.ArrayList<>();
        // Set once a blank line follows summary text, a section heading is seen, or an item is
        // added; after that, plain lines become items instead of summary.
        boolean inNotes = false;
        // Lets a wrapped continuation line be joined onto the item above it instead of starting a
        // new item.
        boolean lastWasBullet = false;
        for (String raw : source.split("\n")) {
            String line = raw.trim();
            // Everything from a Screenshots or Verification heading onward is dropped.
            if (line.matches(
                    "(?i)#{1,6}\\s*(Screenshots|Скриншоты|Verification|Проверка).*"
            )) {
                break;
            }
            if (line.isEmpty()) {
                if (summary.length() > 0) inNotes = true;
                lastWasBullet = false;
                continue;
            }
            // Unrecognised headings are skipped without changing the section; a recognised one
            // flushes collected items under the previous kind first.
            if (line.startsWith("#")) {
                String heading = line.replaceFirst("^#{1,6}[ \t]*", "");
                String kind = sectionKind(heading);
                if (kind != null) {
                    if (!items.isEmpty()) {
                        sections.add(new Section(currentKind, items));
                        items = new java.util.ArrayList<>();
                    }
                    currentKind = kind;
                    inNotes = true;
                    lastWasBullet = false;
                }
                continue;
            }
            // Lines starting with the signed-APK notice are skipped.
            if (line.startsWith("Подписанный APK") || line.startsWith("The exact signed APK")) {
                continue;
            }
            boolean bullet = line.startsWith("- ") || line.startsWith("* ") || line.startsWith("• ");
            // Images are removed, links reduced to their text, and bold and code markers stripped.
            String plain = line
                    .replaceAll("!\\[[^\\]\\r\\n]*\\]\\([^)]*\\)", "")
                    .replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1")
                    .replace("**", "")
                    .replace("`", "")
                    .trim();
            // Drops the two-character bullet marker, such as "- ", from the cleaned line.
            if (bullet && plain.length() >= 2) plain = plain.substring(2).trim();
            if (plain.isEmpty()) continue;
            if (!inNotes && !bullet) {
                if (summary.length() > 0) summary.append(' ');
                summary.append(plain);
                continue;
            }
            // A non-bullet line right after an item is appended to it; for example "- Fixed crash"
            // then "on startup" yields one item "Fixed crash on startup".
            if (!bullet && lastWasBullet && !items.isEmpty()) {
                int last = items.size() - 1;
                items.set(last, items.get(last) + " " + plain);
            } else {
                items.add(plain);
            }
            inNotes = true;
            // Set after any item, including a joined continuation, so several wrapped lines all
            // join the same item.
            lastWasBullet = true;
        }
        // Flushes items of the last section; a section heading with no items produces no Section.
        if (!items.isEmpty()) sections.add(new Section(currentKind, items));
        return new Document(summary.toString(), sections);
    }

    private static String sectionKind(String heading) {
        // Leading non-letters such as emoji or punctuation are stripped before lookup, so "✨
        // What's new" matches.
        String key = heading.replaceFirst("^[^\\p{L}]+", "")
                .trim()
                .toLowerCase(java.util.Locale.ROOT);
        return switch (key) {
            case "changed", "changes", "what's new", "изменено", "что нового",
                    "изменения" -> "changes";
            case "improved", "improvements", "улучшено", "улучшения" -> "improved";
            case "fixed", "fixes", "исправлено", "исправления" -> "fixed";
            case "added", "new", "добавлено", "новое" -> "new";
            case "important", "важно" -> "important";
            default -> null;
        };
    }

    /** Strips Markdown to plain text, dropping headings and keeping list bullets. */
    public static String text(String rawMarkdown, boolean englishInterface) {
        // Images are removed from the whole block before splitting into lines.
        String source = localizedMarkdown(rawMarkdown, englishInterface)
                .replaceAll("!\\[[^\\]\\r\\n]*\\]\\([^)]*\\)", "");
        StringBuilder lines = new StringBuilder();
        for (String raw : source.split("\n")) {
            String line = raw.trim();
            if (line.matches(
                    "(?i)#{1,6}\\s*(Screenshots|Скриншоты|Verification|Проверка).*"
            )) {
                break;
            }
            // Every heading line is dropped; only the stop headings above end the output.
            if (line.startsWith("#")) continue;
            if (line.startsWith("Подписанный APK") || line.startsWith("The exact signed APK")) {
                continue;
            }
            String plain = line
                .replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1")
                .replace("**", "")
                .replace("`", "");
            // Dash and asterisk bullets are normalised to "• " so both look the same in the
            // output.
            if (plain.startsWith("- ") || plain.startsWith("* ")) {
                plain = "• " + plain.substring(2);
            }
            // Blank lines are skipped, so paragraphs collapse into consecutive lines joined by
            // single newlines.
            if (plain.isEmpty()) continue;
            if (lines.length() > 0) lines.append('\n');
            lines.append(plain);
        }
        return lines.toString();
    }

    public record Document(String summary, java.util.List<Section> sections) {
        public Document {
            // The section list is copied into an unmodifiable list, so later changes to the
            // caller's list do not affect the document.
            sections = java.util.List.copyOf(sections);
        }

        public boolean isEmpty() {
            return summary.isEmpty() && sections.isEmpty();
        }
    }

    public record Section(String kind, java.util.List<String> items) {
        public Section {
            // Items are likewise copied into an unmodifiable list.
            items = java.util.List.copyOf(items);
        }
    }
}
