package com.solvovia.populer.offline;

/**
 * A screen's session with the cache service. The screens only hold and drop it.
 */
public class CacheBinding {
}
