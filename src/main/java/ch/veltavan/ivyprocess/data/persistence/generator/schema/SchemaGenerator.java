/*
 * Shared base for schema tools that run a Hibernate job for a persistence unit inside the
 * application, process model version and class loader contexts. A subclass passes its job to
 * generate. The job calls createMetadata, which builds an entity manager factory from the unit's
 * non-JTA data source and keeps it in a field. generateInContext closes that factory once the job
 * ends. createMetadata belongs inside a job run by generate, because only generateInContext closes
 * the stored factory.
 */
package ch.veltavan.ivyprocess.data.persistence.generator.schema;

import ch.veltavan.ivy.application.IProcessModelVersion;
import ch.veltavan.ivy.application.restricted.di.ApplicationContext;
import ch.veltavan.ivy.application.restricted.di.ProcessModelVersionContext;
import ch.veltavan.util.context.ThreadContextClassLoaderContext;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.spi.PersistenceUnitInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.hibernate.boot.Metadata;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl;
import org.hibernate.jpa.boot.spi.Bootstrap;

public class SchemaGenerator {
  private final PersistenceUnitInfo unitInfo;
  private final boolean preview;
  private final IProcessModelVersion pmv;
  /**
   * Set by createMetadata and reset to null by generateInContext after closing it, so it is null
   * outside a running job.
   */
  private EntityManagerFactory entityManagerFactory;

  protected SchemaGenerator(PersistenceUnitInfo unitInfo, boolean preview, IProcessModelVersion pmv) {
    this.unitInfo = unitInfo;
    this.preview = preview;
    this.pmv = pmv;
  }

  protected final boolean preview() {
    return preview;
  }

  protected final PersistenceUnitInfo unitInfo() {
    return unitInfo;
  }

  protected final Result generate(Callable<Result> generator) {
    // The contexts nest with the application outermost, then the process model version, then the
    // unit's class loader as the thread context class loader. The job therefore runs with all
    // three in place.
    return new ApplicationContext(pmv.getApplication()).getInContext(() ->
            new ProcessModelVersionContext(pmv).getInContext(() ->
                    new ThreadContextClassLoaderContext(unitInfo.getClassLoader()).getInContext(() -> generateInContext(generator))));
  }

  /**
   * Catches every Throwable, including errors, so callers always get a Result, never an exception.
   * The entity manager factory built for the metadata is closed once the generator is done.
   */
  private Result generateInContext(Callable<Result> generator) {
    try {
      return generator.call();
    } catch (Throwable th) {
      return new Result(th);
    } finally {
      if (entityManagerFactory != null) {
        entityManagerFactory.close();
        entityManagerFactory = null;
      }
    }
  }

  protected final Metadata createMetadata() {
    // The unit's non-JTA data source is passed both as the Jakarta setting and through
    // withDataSource. Map.of rejects a null value, so a unit without one fails here, and
    // generateInContext turns that exception into a Result.
    Map<String, DataSource> props = Map.of(AvailableSettings.JAKARTA_NON_JTA_DATASOURCE, unitInfo.getNonJtaDataSource());

    var entityManagerFactoryBuilder = (EntityManagerFactoryBuilderImpl) Bootstrap.getEntityManagerFactoryBuilder(unitInfo, props)
            .withDataSource(unitInfo.getNonJtaDataSource());
    // The factory is built before its metadata is read; only the metadata is returned. The
    // metadata's services belong to the factory, so generateInContext closes it afterwards.
    entityManagerFactory = entityManagerFactoryBuilder.build();
    return entityManagerFactoryBuilder.getMetadata();
  }

  /**
   * The file is deleted in finally, so the temporary script is removed even when reading it fails,
   * and the read error still propagates.
   */
  protected static void copyFileToWriterAndDelete(StringBuilder sqlWriter, Path path) throws IOException {
    try {
      sqlWriter.append(Files.readString(path));
    } finally {
      Files.delete(path);
    }
  }
}
