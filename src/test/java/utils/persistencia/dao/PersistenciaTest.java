/*
 * Runs the base-class lifecycle callbacks against a real persistence unit, opening a new
 * EntityManagerFactory before each test and closing it after. Helpers persist a client in its own
 * transaction, reload it through a new entity manager, and change it inside a transaction. The
 * tests check the audit dates and version after persist and commit, that a change to an ignored
 * field leaves updateDate alone, and that clearPersistente makes a loaded entity save as a new
 * row.
 */
package utils.persistencia.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import exemplo.Cliente;
import exemplo.Endereco;

/**
 * Os callbacks das classes base sob o EclipseLink, num H2 em memória.
 */
public class PersistenciaTest {

    private EntityManagerFactory emf;

    @Before
    public void abrir() {
        // The row count in clearPersistenteGravaNovaLinha expects only that test's two rows, so
        // each test relies on this new factory starting from an empty database.
        emf = Persistence.createEntityManagerFactory("exemplo");
    }

    @After
    public void fechar() {
        emf.close();
    }

    /**
     * Each unit of work gets its own entity manager and is written at commit before the manager is
     * closed.
     */
    private void emTransacao(Consumer<EntityManager> trabalho) {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        trabalho.accept(em);
        em.getTransaction().commit();
        em.close();
    }

    private Cliente gravado() {
        Cliente cliente = new Cliente();
        cliente.setNome("Maria");
        cliente.setEndereco(new Endereco("Rua A", "Recife"));
        emTransacao(em -> em.persist(cliente));
        return cliente;
    }

    private Cliente carregado(Cliente cliente) {
        // Looks the client up through a new entity manager by the id assigned at persist.
        return emf.createEntityManager().find(Cliente.class, cliente.getId());
    }

    /**
     * Altera o cliente carregado e grava, devolvendo-o como ficou depois.
     */
    private Cliente alterado(Cliente cliente, Consumer<Cliente> alteracao) throws InterruptedException {
        // Lets the clock move past the stored updateDate, so the later after() check can tell the
        // two times apart.
        Thread.sleep(20);
        emTransacao(em -> {
            Cliente doBanco = em.find(Cliente.class, cliente.getId());
            // A freshly loaded entity must report no change, so any change seen at commit comes
            // from the alteration alone.
            assertFalse(doBanco.Changed());
            alteracao.accept(doBanco);
        });
        return carregado(cliente);
    }

    @Test
    public void auditoriaNoPersistENoCommit() throws InterruptedException {
        Cliente cliente = gravado();
        assertNotNull(cliente.getCreateDate());
        // On first persist both dates must be equal and the version must be 1, which isPersistente
        // accepts.
        assertEquals(cliente.getCreateDate(), cliente.getUpdateDate());
        assertEquals(Long.valueOf(1), cliente.getVersion());
        assertTrue(cliente.isPersistente());

        Cliente depois = alterado(cliente, c -> c.setNome("Ana"));
        // createDate must survive the update unchanged, while updateDate must move forward.
        assertEquals(cliente.getCreateDate().getTime(), depois.getCreateDate().getTime());
        assertTrue(depois.getUpdateDate().after(cliente.getUpdateDate()));
    }

    @Test
    public void campoIgnoradoNaoAtualizaUpdateDate() throws InterruptedException {
        Cliente cliente = gravado();
        Cliente depois = alterado(cliente, c -> c.setObservacao("x"));
        // Only observacao changed, and because it is ignored the stored updateDate stays the same
        // to the millisecond.
        assertEquals(cliente.getUpdateDate().getTime(), depois.getUpdateDate().getTime());
    }

    @Test
    public void clearPersistenteGravaNovaLinha() {
        Cliente original = carregado(gravado());
        Cliente copia = carregado(original);
        // Clears the persistent state on a loaded copy, so persist treats it as a new entity.
        copia.clearPersistente();
        assertNull(copia.getId());
        assertFalse(copia.isPersistente());
        // With its id cleared, the copy must no longer equal the original.
        assertNotEquals(original, copia);

        emTransacao(em -> em.persist(copia));
        assertNotEquals(original.getId(), copia.getId());
        // The original and the copy are now separate rows, so the count is exactly two.
        assertEquals(2L, emf.createEntityManager()
                .createQuery("select count(c) from Cliente c").getSingleResult());
    }

}
