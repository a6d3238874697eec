/*
 * Brings the tables of a persistence unit up to date with Hibernate's SchemaUpdate, which compares
 * the mapped entities with the existing schema. In preview the needed statements are written,
 * formatted, to a temporary update*.sql file and returned as text. Otherwise they are applied to
 * the database. update runs through SchemaGenerator.generate for the contexts and the factory
 * cleanup.
 */
package ch.veltavan.ivyprocess.data.persistence.generator.schema;

import ch.veltavan.io.TemporaryFile;
import ch.veltavan.ivy.application.IProcessModelVersion;

import jakarta.persistence.spi.PersistenceUnitInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.schema.TargetType;

/**
 * Generates an update script/updates for the tables of a persistence unit
 */
public class SchemaUpdater extends SchemaGenerator {

  public SchemaUpdater(PersistenceUnitInfo unitInfo, boolean preview, IProcessModelVersion pmv) {
    super(unitInfo, preview, pmv);
  }

  public Result update() {
    return generate(this::updateInContext);
  }

  private Result updateInContext() throws IOException {
    // SchemaUpdate needs a service registry besides the metadata. This one comes from a fresh
    // standard registry holding only the unit's non-JTA data source, separate from the factory
    // behind createMetadata. The finally block destroys it however the update ends.
    ServiceRegistry serviceRegistry = createServiceRegistry();

    try {
      Metadata metadata = createMetadata();
      var schemaUpdate = new SchemaUpdate();
      var sqlWriter = new StringBuilder();

      if (preview()) {
        var temporaryFile = TemporaryFile.create().prefix("update").suffix(".sql").toPath();
        schemaUpdate.setOutputFile(temporaryFile.toAbsolutePath().toString());
        schemaUpdate.setFormat(true);
        schemaUpdate.execute(EnumSet.of(TargetType.SCRIPT), metadata, serviceRegistry);
        copyFileToWriterAndDelete(sqlWriter, temporaryFile);
      } else {
        schemaUpdate.execute(EnumSet.of(TargetType.DATABASE), metadata, serviceRegistry);
      }

      // The tool's exception list is copied into a new ArrayList for the Result. sqlWriter is
      // empty unless preview ran.
      return new Result(new ArrayList<>(schemaUpdate.getExceptions()), sqlWriter.toString());
    } finally {
      StandardServiceRegistryBuilder.destroy(serviceRegistry);
    }
  }

  private ServiceRegistry createServiceRegistry() {
    return createMetadataSources().getServiceRegistry();
  }

  private MetadataSources createMetadataSources() {
    return new MetadataSources(createStandardRegistry());
  }

  /**
   * The registry is configured with the same data source setting that createMetadata uses, so both
   * read the same database.
   */
  private StandardServiceRegistry createStandardRegistry() {
    return new StandardServiceRegistryBuilder()
            .applySetting(AvailableSettings.JAKARTA_NON_JTA_DATASOURCE, unitInfo().getNonJtaDataSource())
            .build();
  }
}
