// Stand-in for the User Messaging Platform consent SDK (ad service, see README): an error from a consent form or update.
package com.google.android.ump;

public class FormError {
}
