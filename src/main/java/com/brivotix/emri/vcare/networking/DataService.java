/*
 * Declares no endpoints, so a Retrofit proxy of it offers no calls.
 */
package com.brivotix.emri.vcare.networking;

public interface DataService {
}
