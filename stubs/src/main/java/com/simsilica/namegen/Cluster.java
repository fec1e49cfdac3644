// Stand-in for com.simsilica.namegen.Cluster of the unpublished Simsilica namegen library:
// a piece (a syllable) of a generated word, and the words made of such pieces.
package com.simsilica.namegen;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A run of letters that a name generator strings together with others.
 */
public class Cluster {

    static Logger log = LoggerFactory.getLogger(Cluster.class);

    private final String text;

    public Cluster( String text ) {
        this.text = text;
    }

    /**
     *  Joins the clusters and capitalizes each word of the result.
     */
    public static String toWords( List<Cluster> clusters ) {
        StringBuilder sb = new StringBuilder();
        for( Cluster c : clusters ) {
            sb.append(c.text);
        }
        for( int i = 0; i < sb.length(); i++ ) {
            if( i == 0 || sb.charAt(i - 1) == ' ' ) {
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return text;
    }
}
