package com.seltetec.tvsyncapi;

/**
 * This class defines three different types of query: Image, Audio, and Video.
 *
 */
public enum TVSYNCQueryType {
    /**
     * Holds the three documented types plus TVSYNCQueryTypeNotDefined.
     */
    TVSYNCQueryTypeNotDefined,
    TVSYNCQueryTypeImage,
    TVSYNCQueryTypeAudio,
    TVSYNCQueryTypeVideo
}
