package com.albenex.pss.manager.schema;

/**
 * Marks an upgrader that can run together with the neighbouring composable upgraders of the path in
 * one step between two snapshots; {@link UpgraderSet#compose} joins such upgraders.
 */
public interface ComposableUpgrader extends Upgrader {
}
