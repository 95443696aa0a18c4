/*
 * Feeds XML strings to ConfigParser.parse, which reports through a callback taking either a
 * Configuration or a TVSYNCError. The test records each call's two arguments in parallel lists, so
 * it can count the calls and match them by index. The tests cover the fields and per-type
 * QueryConfig of a valid file, exactly one callback with a null configuration and the right code
 * for each kind of fault, and how QueryConfig.fromParameters combines a parameter map with a
 * configured query without changing that query.
 */
package com.seltetec.tvsyncapi.utilities.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.TVSYNCQuery.TVSYNCQueryParameterKey;
import com.seltetec.tvsyncapi.TVSYNCQuery.TVSYNCQueryParameterValue;
import com.seltetec.tvsyncapi.TVSYNCQueryType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The configuration file and query parameters that connect and createQuery rest on. */
public class ConfigParserTest {

    /**
     * Audio has live mode and a 5-second duration, video has a camera id but no duration, and the
     * tape entry has a type that the tests never look up.
     */
    private static final String VALID = "<Configuration><MajorVersion>1</MajorVersion><MinorVersion>0</MinorVersion>"
            + "<ServiceHost>localhost</ServiceHost><ServicePort>8080</ServicePort><ServiceSSLPort>8443</ServiceSSLPort>"
            + "<Query><Type>audio</Type><LiveMode>TRUE</LiveMode><Duration>5</Duration></Query>"
            + "<Query><Type>video</Type><CameraID>1</CameraID></Query><Query><Type>tape</Type></Query></Configuration>";

    private final List<Configuration> configs = new ArrayList<>();
    private final List<TVSYNCError> errors = new ArrayList<>();

    /**
     * A null xml passes a null stream, which is the case expected to give ConfURLNotFound.
     */
    private void parse(String xml) {
        new ConfigParser().parse(xml == null ? null : new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                (configuration, error) -> {
                    configs.add(configuration);
                    errors.add(error);
                });
    }

    @Test
    public void aValidFileGivesHostPortsAndQueries() {
        parse(VALID);
        // A valid file is expected to reach the callback exactly once.
        assertEquals(1, configs.size());
        Configuration config = configs.get(0);
        assertNull(errors.get(0));
        assertEquals("localhost", config.getHost());
        assertEquals(8080, config.getPort());
        assertEquals(8443, config.getSslPort());
        QueryConfig audio = config.getQuery(TVSYNCQueryType.TVSYNCQueryTypeAudio);
        assertTrue(audio.isLiveMode());
        assertEquals(5, audio.getDuration());
        assertEquals(1, config.getQuery(TVSYNCQueryType.TVSYNCQueryTypeVideo).getCameraId());
        // Video has no Duration in the file, so 10 is expected as the default.
        assertEquals(10, config.getQuery(TVSYNCQueryType.TVSYNCQueryTypeVideo).getDuration());
        // The file has no image entry, so getQuery gives null, just as it does for NotDefined.
        assertNull(config.getQuery(TVSYNCQueryType.TVSYNCQueryTypeImage));
        assertNull(config.getQuery(TVSYNCQueryType.TVSYNCQueryTypeNotDefined));
    }

    @Test
    public void eachFaultReachesTheCallbackOnceWithItsCode() {
        // Each call changes one thing in the valid file: the major version, the minor version, a
        // negative port, an empty host, a missing closing tag, a wrong root name, and finally no
        // stream at all. The expected codes below follow the same order.
        parse(VALID.replace("<MajorVersion>1<", "<MajorVersion>2<"));
        parse(VALID.replace("<MinorVersion>0<", "<MinorVersion>1<"));
        parse(VALID.replace("<ServicePort>8080<", "<ServicePort>-1<"));
        parse(VALID.replace("localhost", ""));
        parse(VALID.replace("</Configuration>", ""));
        // Both root tags are lower-cased, so the XML stays well formed but the root element has
        // the wrong name.
        parse(VALID.replace("Configuration>", "configuration>"));
        parse(null);
        TVSYNCErrorCode[] expected = {TVSYNCErrorCode.TVSYNCConfVersionError, TVSYNCErrorCode.TVSYNCConfVersionError,
                TVSYNCErrorCode.TVSYNCConfHostOrPortError, TVSYNCErrorCode.TVSYNCConfHostOrPortError,
                TVSYNCErrorCode.TVSYNCConfFileParsingError, TVSYNCErrorCode.TVSYNCConfFileParsingError,
                TVSYNCErrorCode.TVSYNCConfURLNotFound};
        // Seven inputs and seven callbacks show that no fault is reported twice or dropped.
        assertEquals(expected.length, errors.size());
        for (int i = 0; i < expected.length; i++) {
            assertNull(configs.get(i));
            assertEquals(expected[i], errors.get(i).errorCode);
        }
    }

    @Test
    public void parametersOverrideTheConfiguredQuery() {
        Map<TVSYNCQueryParameterKey, TVSYNCQueryParameterValue> parameters = new HashMap<>();
        parameters.put(TVSYNCQueryParameterKey.TVSYNCQueryParameterKeyLiveQuery, TVSYNCQueryParameterValue.Yes);
        parameters.put(TVSYNCQueryParameterKey.TVSYNCQueryParameterKeyQueryTimeout, TVSYNCQueryParameterValue.Non_Stop);
        // With no configured query, the type comes from the argument, and Non_Stop is expected to
        // give a duration of 0.
        QueryConfig fresh = QueryConfig.fromParameters(TVSYNCQueryType.TVSYNCQueryTypeImage, parameters, null);
        assertEquals(TVSYNCQueryType.TVSYNCQueryTypeImage, fresh.getQueryType());
        assertTrue(fresh.isLiveMode());
        assertEquals(0, fresh.getDuration());

        parse(VALID);
        QueryConfig configured = configs.get(0).getQuery(TVSYNCQueryType.TVSYNCQueryTypeAudio);
        parameters.put(TVSYNCQueryParameterKey.TVSYNCQueryParameterKeyLiveQuery, TVSYNCQueryParameterValue.No);
        parameters.put(TVSYNCQueryParameterKey.TVSYNCQueryParameterKeyQueryTimeout, TVSYNCQueryParameterValue.Yes);
        // When a configured query is given, its type wins, so the result is audio even though
        // image was asked for. No turns live mode off, a QueryTimeout of Yes gives 10, and
        // Seconds_20 below gives 20.
        QueryConfig copy = QueryConfig.fromParameters(TVSYNCQueryType.TVSYNCQueryTypeImage, parameters, configured);
        assertEquals(TVSYNCQueryType.TVSYNCQueryTypeAudio, copy.getQueryType());
        assertFalse(copy.isLiveMode());
        assertEquals(10, copy.getDuration());
        parameters.put(TVSYNCQueryParameterKey.TVSYNCQueryParameterKeyQueryTimeout, TVSYNCQueryParameterValue.Seconds_20);
        assertEquals(20, QueryConfig.fromParameters(TVSYNCQueryType.TVSYNCQueryTypeImage, parameters, configured).getDuration());
        // The configured query keeps live mode and its 5 seconds, so fromParameters is expected to
        // work on a copy and leave the query it was given unchanged.
        assertTrue(configured.isLiveMode());
        assertEquals(5, configured.getDuration());
    }
}
