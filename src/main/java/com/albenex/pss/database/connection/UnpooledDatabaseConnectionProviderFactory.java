/*
 * A static entry point that rejects null settings and wraps them in an unpooled provider. The
 * private constructor stops anyone from creating an instance.
 */
package com.albenex.pss.database.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public final class UnpooledDatabaseConnectionProviderFactory {
  private UnpooledDatabaseConnectionProviderFactory() {}

  public static @NotNull DatabaseConnectionProvider createProvider(
      @NotNull DatabaseConnectionSettings settings) {
    // Fails fast here, before the provider constructor would dereference the settings.
    Objects.requireNonNull(settings, "database connection settings cannot be null");
    return new UnpooledDatabaseConnectionProvider(settings);
  }
}
