package com.simsilica.namegen;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class Cluster {

    static Logger log = LoggerFactory.getLogger(Cluster.class);

    public static String toWords(List<Cluster> arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
