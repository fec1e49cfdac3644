// Stand-in for com.simsilica.mblock.io.BlocksFileFormat of the unpublished Simsilica mblock
// library: reads ".blocks" model files. The format here is the stand-in's own, a plain text
// form for placeholder models.
package com.simsilica.mblock.io;

import com.simsilica.mblock.CellArray;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Reads ".blocks" files from the classpath.  The format is text; '#' starts
 *  a comment that runs to the end of the line.  The first line is
 *  <pre>
 *  blocks sizeX sizeY sizeZ
 *  </pre>
 *  followed by the sizeX * sizeY * sizeZ cell values as whitespace separated
 *  integers: layer by layer from y = 0 up, each layer row by row from z = 0,
 *  each row from x = 0.  Line breaks are free, so a layer is usually written
 *  as sizeZ lines of sizeX values.
 */
public class BlocksFileFormat {

    static Logger log = LoggerFactory.getLogger(BlocksFileFormat.class);

    public static CellArray loadCellArray( String resource ) throws IOException {
        String path = resource.startsWith("/") ? resource.substring(1) : resource;
        InputStream in = BlocksFileFormat.class.getClassLoader().getResourceAsStream(path);
        if( in == null ) {
            throw new FileNotFoundException("Resource not found:" + resource);
        }
        try( BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)) ) {
            List<String> tokens = new ArrayList<>();
            String line;
            while( (line = reader.readLine()) != null ) {
                int comment = line.indexOf('#');
                if( comment >= 0 ) {
                    line = line.substring(0, comment);
                }
                for( String token : line.trim().split("\\s+") ) {
                    if( !token.isEmpty() ) {
                        tokens.add(token);
                    }
                }
            }
            if( tokens.size() < 4 || !"blocks".equals(tokens.get(0)) ) {
                throw new IOException("Not a blocks file:" + resource);
            }
            int sx = Integer.parseInt(tokens.get(1));
            int sy = Integer.parseInt(tokens.get(2));
            int sz = Integer.parseInt(tokens.get(3));
            if( tokens.size() != 4 + sx * sy * sz ) {
                throw new IOException("Expected " + (sx * sy * sz) + " cells, found " + (tokens.size() - 4)
                                      + " in:" + resource);
            }
            CellArray result = new CellArray(sx, sy, sz);
            int i = 4;
            for( int y = 0; y < sy; y++ ) {
                for( int z = 0; z < sz; z++ ) {
                    for( int x = 0; x < sx; x++ ) {
                        result.setCell(x, y, z, Integer.parseInt(tokens.get(i++)));
                    }
                }
            }
            return result;
        }
    }
}
