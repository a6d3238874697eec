/*
 * Plays the caller's part: it builds an H2 data source, a persistence unit listing entity classes,
 * and a process model version, hands them to SchemaExporter and SchemaUpdater, and prints each
 * Result. The four steps in main run in order on one database, so the update meets the Customer
 * table the export created. The test reuses dataSource and Unit.
 */
package ch.veltavan.ivyprocess.data.persistence.generator.schema.example;

import ch.veltavan.ivy.application.IApplication;
import ch.veltavan.ivy.application.IProcessModelVersion;
import ch.veltavan.ivyprocess.data.persistence.generator.schema.Result;
import ch.veltavan.ivyprocess.data.persistence.generator.schema.SchemaExporter;
import ch.veltavan.ivyprocess.data.persistence.generator.schema.SchemaUpdater;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.SharedCacheMode;
import jakarta.persistence.ValidationMode;
import jakarta.persistence.spi.ClassTransformer;
import jakarta.persistence.spi.PersistenceUnitInfo;
import jakarta.persistence.spi.PersistenceUnitTransactionType;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Does the caller's part: a persistence unit over an in-memory H2 database, then export and update.
 */
public class SchemaGeneratorExample {

  @Entity(name = "Customer")
  public static class Customer {
    /**
     * With name, this gives the Customer table exactly the two columns the test expects.
     */
    @Id
    Long id;
    String name;
  }

  @Entity(name = "Invoice")
  public static class Invoice {
    @Id
    Long id;
    long amount;
  }

  public static void main(String[] args) {
    var dataSource = dataSource("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
    IProcessModelVersion pmv = () -> new IApplication() {};
    var customers = new Unit(dataSource, Customer.class);
    var both = new Unit(dataSource, Customer.class, Invoice.class);
    print("export preview", new SchemaExporter(customers, true, pmv).export());
    // Creates Customer for real, so the update below only has Invoice left to add.
    print("export", new SchemaExporter(customers, false, pmv).export());
    print("update preview", new SchemaUpdater(both, true, pmv).update());
    print("update", new SchemaUpdater(both, false, pmv).update());
  }

  /**
   * Only sets the URL; no connection is opened until getConnection, so an unopenable URL fails
   * only when the exporter or updater connects.
   */
  public static DataSource dataSource(String url) {
    var dataSource = new JdbcDataSource();
    dataSource.setURL(url);
    return dataSource;
  }

  private static void print(String job, Result result) {
    // The script is printed as it came back, followed by the list of throwables.
    System.out.println("== " + job + "\n" + result.script() + "throwables: " + result.throwables());
  }

  /**
   * A resource-local persistence unit that lists the given entity classes.
   */
  public record Unit(DataSource dataSource, Class<?>... entities) implements PersistenceUnitInfo {
    /**
     * The name is fixed, so every Unit reports example whichever entities it lists.
     */
    public String getPersistenceUnitName() { return "example"; }
    public String getPersistenceProviderClassName() { return null; }
    /**
     * Resource-local transactions go with the non-JTA data source below; the JTA one stays null.
     */
    public PersistenceUnitTransactionType getTransactionType() { return PersistenceUnitTransactionType.RESOURCE_LOCAL; }
    public DataSource getJtaDataSource() { return null; }
    public DataSource getNonJtaDataSource() { return dataSource; }
    public List<String> getMappingFileNames() { return List.of(); }
    public List<URL> getJarFileUrls() { return List.of(); }
    public URL getPersistenceUnitRootUrl() { return null; }
    /**
     * Class names of the varargs entities in order; since excludeUnlistedClasses is true, only
     * these are managed, which keeps Invoice out of the customers-only unit.
     */
    public List<String> getManagedClassNames() { return Arrays.stream(entities).map(Class::getName).toList(); }
    public boolean excludeUnlistedClasses() { return true; }
    public SharedCacheMode getSharedCacheMode() { return SharedCacheMode.UNSPECIFIED; }
    public ValidationMode getValidationMode() { return ValidationMode.AUTO; }
    /**
     * A new empty Properties each call, so the unit itself contributes no settings.
     */
    public Properties getProperties() { return new Properties(); }
    public String getPersistenceXMLSchemaVersion() { return "3.0"; }
    public ClassLoader getClassLoader() { return SchemaGeneratorExample.class.getClassLoader(); }
    /**
     * Registered transformers are ignored.
     */
    public void addTransformer(ClassTransformer transformer) { }
    /**
     * The temporary loader is the same loader, not a separate one.
     */
    public ClassLoader getNewTempClassLoader() { return getClassLoader(); }
  }
}
