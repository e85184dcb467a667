/*
 * Empty public final class; it declares no fields or methods.
 */
package com.pelvelix.schedule;

public final class AlarmScheduler$$ExternalSyntheticBackport0 {
}
