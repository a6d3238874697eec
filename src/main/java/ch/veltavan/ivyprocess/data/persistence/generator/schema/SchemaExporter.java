/*
 * Creates the schema of a persistence unit with Hibernate's SchemaExport. In preview it returns a
 * formatted CREATE script as text; otherwise it runs the statements against the database. export
 * goes through SchemaGenerator.generate, which supplies the contexts, the metadata and the factory
 * cleanup. Failures the tool collects are returned in the Result instead of being thrown.
 */
package ch.veltavan.ivyprocess.data.persistence.generator.schema;

import ch.veltavan.io.TemporaryFile;
import ch.veltavan.ivy.application.IProcessModelVersion;

import jakarta.persistence.spi.PersistenceUnitInfo;

import java.io.IOException;
import java.util.EnumSet;

import org.hibernate.boot.Metadata;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;

public class SchemaExporter extends SchemaGenerator {

  public SchemaExporter(PersistenceUnitInfo unitInfo, boolean preview, IProcessModelVersion pmv) {
    super(unitInfo, preview, pmv);
  }

  public Result export() {
    return generate(this::exportInContext);
  }

  private Result exportInContext() throws IOException {
    Metadata metadata = createMetadata();
    var schemaExport = new SchemaExport();
    var sqlWriter = new StringBuilder();

    // In preview the script goes to a temporary create*.sql file, which is read into sqlWriter and
    // then deleted. Against the database sqlWriter stays empty, so the Result carries an empty
    // string.
    if (preview()) {
      var temporaryFile = TemporaryFile.create().prefix("create").suffix(".sql").toPath();
      schemaExport.setOutputFile(temporaryFile.toAbsolutePath().toString());
      schemaExport.setFormat(true);
      schemaExport.execute(EnumSet.of(TargetType.SCRIPT), SchemaExport.Action.CREATE, metadata);
      copyFileToWriterAndDelete(sqlWriter, temporaryFile);
    } else {
      schemaExport.execute(EnumSet.of(TargetType.DATABASE), SchemaExport.Action.CREATE, metadata);
    }

    return new Result(schemaExport.getExceptions(), sqlWriter.toString());
  }
}
