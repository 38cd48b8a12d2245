package com.dorbefen.locationmanager;

// The string decoder under the name some files use; also answers to decrypt.
class LocationServiceCipher extends LocationService$GeofenceService {
    static String decrypt(Object encrypted) {
        return decryptString(encrypted);
    }
}
