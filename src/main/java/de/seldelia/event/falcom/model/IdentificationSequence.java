package de.seldelia.event.falcom.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The identification sequence a falcom device sends first on a new connection.
 */
public class IdentificationSequence {

    private static final Pattern IMEI = Pattern.compile("[0-9]{15}");

    private final String partOfIMEI;

    private IdentificationSequence(String partOfIMEI) {
        this.partOfIMEI = partOfIMEI;
    }

    /**
     * Parses the identification sequence.
     *
     * @param text the text of the sequence
     * @return the sequence holding the 15-digit IMEI, or the text as it came where it holds none
     * @throws FalcomProtocolException if the text is empty
     */
    public static IdentificationSequence parse(String text) throws FalcomProtocolException {
        if (text == null || text.isEmpty()) {
            throw new FalcomProtocolException("empty identification sequence");
        }
        Matcher imei = IMEI.matcher(text);
        return new IdentificationSequence(imei.find() ? imei.group() : text);
    }

    public String getPartOfIMEI() {
        return partOfIMEI;
    }
}
