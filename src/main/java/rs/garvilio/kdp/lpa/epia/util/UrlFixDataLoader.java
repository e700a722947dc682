/*
 * Wraps the DSS CommonsDataLoader so that every space in a requested URL becomes %20 before the
 * parent loader fetches it, and logs each changed URL. No other characters are encoded, and URLs
 * without spaces pass through unchanged.
 */
package rs.garvilio.kdp.lpa.epia.util;

import eu.europa.esig.dss.client.http.DataLoader;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Replaces spaces in requested URLs with %20 before loading, logging each change
public class UrlFixDataLoader extends CommonsDataLoader {
    
    private static final long serialVersionUID = 1669833905792005173L;
    
    private static final Logger logger = LoggerFactory.getLogger(UrlFixDataLoader.class);
    
    @Override
    public byte[] get(String url) {
        if (url != null && url.indexOf(' ') > -1) {
            String newUrl = url.replace(" ", "%20");
            logger.info("Fixed url with spaces from [{}] to [{}]", url, newUrl);
            return super.get(newUrl);
        } else {
            return super.get(url);
        }
    }

    @Override
    public DataLoader.DataAndUrl get(List<String> urlStrings) {
        // Rewrites the caller's list in place, so a URL that contains a space needs a list that
        // supports set(). A null list fails at size().
        for (int index = 0; index < urlStrings.size(); index++) {
            String nextUrl = urlStrings.get(index);
            if (nextUrl != null && nextUrl.indexOf(' ') > -1) {
                String newUrl = nextUrl.replace(" ", "%20");
                logger.info("Fixed url with spaces from [{}] to [{}]", nextUrl, newUrl);
                urlStrings.set(index, newUrl);
            }
        }

        return super.get(urlStrings);
    }

}
