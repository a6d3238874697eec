/*
 * Checks schema export and update against H2 databases in two modes. In preview mode the DDL comes
 * back as a script and the database stays unchanged. In run mode the DDL is executed and the
 * script is empty. Each check reads the resulting columns back through columns(), and failures are
 * expected in the result's throwables rather than thrown.
 */
package ch.veltavan.ivyprocess.data.persistence.generator.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.veltavan.ivy.application.IApplication;
import ch.veltavan.ivy.application.IProcessModelVersion;
import ch.veltavan.ivyprocess.data.persistence.generator.schema.example.SchemaGeneratorExample;
import ch.veltavan.ivyprocess.data.persistence.generator.schema.example.SchemaGeneratorExample.Customer;
import ch.veltavan.ivyprocess.data.persistence.generator.schema.example.SchemaGeneratorExample.Invoice;
import ch.veltavan.ivyprocess.data.persistence.generator.schema.example.SchemaGeneratorExample.Unit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.hibernate.internal.SessionFactoryRegistry;
import org.junit.jupiter.api.Test;

class SchemaGeneratorTest {
  /**
   * JUnit makes a new instance per test method, so the random name gives each test its own
   * in-memory database, and DB_CLOSE_DELAY=-1 keeps it alive between connections so tables made
   * through one are seen through the next.
   */
  private final DataSource dataSource = SchemaGeneratorExample.dataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
  /**
   * IProcessModelVersion has a single abstract method, so a lambda returning a fresh empty
   * application satisfies it.
   */
  private final IProcessModelVersion pmv = () -> new IApplication() {};

  @Test
  void exportPreviewReturnsCreateScriptAndLeavesDatabaseUntouched() throws SQLException {
    var result = new SchemaExporter(new Unit(dataSource, Customer.class), true, pmv).export();

    assertEquals(List.of(), result.throwables());
    assertTrue(result.script().contains("create table Customer ("), result.script());
    assertEquals(List.of(), columns());
  }

  @Test
  void exportCreatesTablesAndReportsFailedDdl() throws SQLException {
    var exporter = new SchemaExporter(new Unit(dataSource, Customer.class), false, pmv);

    var result = exporter.export();
    assertEquals(List.of(), result.throwables());
    assertEquals("", result.script());
    assertEquals(List.of("CUSTOMER.ID", "CUSTOMER.NAME"), columns());
    // No Hibernate session factory may remain registered, which shows export closed the factory it
    // built.
    assertFalse(SessionFactoryRegistry.INSTANCE.hasRegistrations(), "the entity manager factory is closed");

    // Exporting again onto the now existing table must report the failed create statement instead
    // of throwing.
    assertFalse(exporter.export().throwables().isEmpty(), "the table exists already");
  }

  @Test
  void updatePreviewReturnsOnlyWhatTheDatabaseLacks() throws SQLException {
    // Customer starts with its id column only, so the update must add name and create Invoice but
    // not recreate Customer.
    execute("create table Customer (id bigint not null primary key)");

    var result = new SchemaUpdater(new Unit(dataSource, Customer.class, Invoice.class), true, pmv).update();

    assertEquals(List.of(), result.throwables());
    assertTrue(result.script().contains("add column name"), result.script());
    assertTrue(result.script().contains("create table Invoice ("), result.script());
    assertFalse(result.script().contains("create table Customer"), result.script());
    assertEquals(List.of("CUSTOMER.ID"), columns());
  }

  @Test
  void updateRunsWhatTheDatabaseLacks() throws SQLException {
    execute("create table Customer (id bigint not null primary key)");

    var result = new SchemaUpdater(new Unit(dataSource, Customer.class, Invoice.class), false, pmv).update();

    assertEquals(List.of(), result.throwables());
    assertEquals("", result.script());
    // Rows are sorted by the joined string, so INVOICE.AMOUNT comes before INVOICE.ID.
    assertEquals(List.of("CUSTOMER.ID", "CUSTOMER.NAME", "INVOICE.AMOUNT", "INVOICE.ID"), columns());
  }

  @Test
  void failureComesBackInResult() {
    // IFEXISTS=TRUE forbids creating the database, and no in-memory database named missing exists,
    // so opening a connection fails.
    var unopenable = SchemaGeneratorExample.dataSource("jdbc:h2:mem:missing;IFEXISTS=TRUE");

    var result = new SchemaExporter(new Unit(unopenable, Customer.class), false, pmv).export();

    assertEquals(1, result.throwables().size(), result.throwables().toString());
    assertEquals("", result.script());
  }

  private void execute(String sql) throws SQLException {
    try (var connection = dataSource.getConnection(); var statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  /**
   * Returns TABLE.COLUMN for every column of the PUBLIC schema in sorted order; H2 upper-cases
   * unquoted names, hence CUSTOMER.ID, and an empty database gives an empty list.
   */
  private List<String> columns() throws SQLException {
    try (var connection = dataSource.getConnection();
         var statement = connection.createStatement();
         var resultSet = statement.executeQuery("select table_name || '.' || column_name from information_schema.columns where table_schema = 'PUBLIC' order by 1")) {
      var columns = new ArrayList<String>();
      while (resultSet.next()) {
        columns.add(resultSet.getString(1));
      }
      return columns;
    }
  }
}
