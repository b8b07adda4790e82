/*
 * Declares a Firebase messaging service that adds no behavior to its base class.
 */
package com.selrodor.lightshow;

import com.google.firebase.messaging.FirebaseMessagingService;

public class CUEFirebaseMessagingService extends FirebaseMessagingService {
}
