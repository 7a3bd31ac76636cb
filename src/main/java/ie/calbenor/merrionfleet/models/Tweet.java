/*
 * Timeline tweet with text, string id and creation time, with media nested under extendedEntities
 * as a list of typed items, each with a URL.
 */
package ie.calbenor.merrionfleet.models;

import java.util.Date;
import java.util.List;

public class Tweet {

    public String text;

    public String idStr;

    public Date createdAt;

    public ExtendedEntities extendedEntities;

    public static class ExtendedEntities {
        public List<TweetMedia> media;
    }

    public static class TweetMedia {
        public String type;

        public String mediaUrl;
    }
}
