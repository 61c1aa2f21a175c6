/*
 * Reuses the support-library FileProvider unchanged under this package's own class name.
 */
package com.brivotix.emri.vcare.io;

public class FileProvider extends android.support.v4.content.FileProvider {

}
