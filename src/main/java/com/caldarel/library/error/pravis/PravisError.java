/*
 * PVError for Pravis sources; it adds no fields or methods.
 */
package com.caldarel.library.error.pravis;

import com.caldarel.library.error.PVError;

public class PravisError extends PVError {
}
