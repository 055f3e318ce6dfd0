/*
 * Entities implement save, sync and delete against device storage, each given a Context and each
 * able to fail with AppException.
 */
package space.cymeria.cab.model.entity;

import android.content.Context;

import space.cymeria.cab.exception.AppException;

/**
 * An entity kept on the device.
 */
public interface Savable {
    void save(Context context) throws AppException;

    void sync(Context context) throws AppException;

    void delete(Context context) throws AppException;
}
