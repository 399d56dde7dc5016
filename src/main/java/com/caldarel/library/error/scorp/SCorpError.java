/*
 * PVError for SCorp sources; it adds no fields or methods.
 */
package com.caldarel.library.error.scorp;

import com.caldarel.library.error.PVError;

public class SCorpError extends PVError {
}
