package qtec.service;

/**
 * Held by MapSMemo, which only constructs it; the map screen finds places through its own
 * geocoder.
 */
public class LocationFindGoogle {
}
