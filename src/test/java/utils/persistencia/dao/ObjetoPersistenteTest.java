/*
 * Checks the identity, ordering, persistence-state and change-tracking rules the base classes give
 * to Cliente, keyed by a numeric id, and Pedido, keyed by its uuid, without a database. The
 * expected rules are that equality and hashCode follow the id when both sides have one and fall
 * back to the uuid otherwise. Two clients with neither id nor uuid set are unequal, and a Pedido
 * refuses getId.
 */
package utils.persistencia.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import exemplo.Cliente;
import exemplo.Endereco;
import exemplo.Pedido;

public class ObjetoPersistenteTest {

    private static Cliente cliente(Long id, String uuid) {
        Cliente cliente = new Cliente();
        cliente.setId(id);
        // With no uuid given, the client keeps whatever uuid the base class sets.
        if (uuid != null) {
            cliente.setUuid(uuid);
        }
        return cliente;
    }

    @Test
    public void objetoPersistenteIgualPeloIdSenaoPeloUuid() {
        assertEquals(cliente(1L, null), cliente(1L, null));
        // Different ids make the objects unequal even with the same uuid, so the id takes
        // precedence.
        assertNotEquals(cliente(1L, "u"), cliente(2L, "u"));
        // When one side has no id, the shared uuid decides, and the hash codes must agree as well.
        assertEquals(cliente(null, "u"), cliente(1L, "u"));
        assertEquals(cliente(null, "u").hashCode(), cliente(1L, "u").hashCode());
        assertNotEquals(cliente(null, null), cliente(null, null));
        assertTrue(cliente(1L, null).compareTo(cliente(2L, null)) < 0);

        // The hashCode must not change when the id is assigned after insertion, or the set lookup
        // below would miss the object.
        Cliente cliente = cliente(null, null);
        Set<Cliente> clientes = new HashSet<>(Collections.singleton(cliente));
        cliente.setId(1L);
        assertTrue(clientes.contains(cliente));
    }

    @Test
    public void objetoPersistenteEqualMomentoEIsPersistente() {
        Cliente cliente = cliente(1L, null);
        cliente.setNome("Maria");
        cliente.setEndereco(new Endereco("Rua A", "Recife"));
        Cliente copia = cliente(1L, cliente.getUuid());
        copia.setNome("Maria");
        copia.setEndereco(new Endereco("Rua A", "Recife"));
        // The two clients have the same id and uuid, and equalMomento compares their field
        // contents, down to the embedded address.
        assertTrue(cliente.equalMomento(copia));
        copia.getEndereco().setRua("Rua B");
        assertFalse(cliente.equalMomento(copia));

        // A null version and version 0 both mean not persisted; version 1 does count as persisted.
        assertFalse(cliente.isPersistente());
        cliente.setVersion(0L);
        assertFalse(cliente.isPersistente());
        cliente.setVersion(1L);
        assertTrue(cliente.isPersistente());

        // After saveMemento the object reports no change until a tracked field differs from the
        // saved state.
        cliente.saveMemento();
        assertFalse(cliente.Changed());
        cliente.setNome("Ana");
        assertTrue(cliente.Changed());
    }

    @Test
    public void objetoPersistenteNovoPeloUuid() {
        Pedido pedido = new Pedido();
        Pedido mesmo = new Pedido();
        mesmo.setUuid(pedido.getUuid());
        assertEquals(pedido, mesmo);
        assertEquals(pedido.hashCode(), mesmo.hashCode());
        assertEquals(0, pedido.compareTo(mesmo));
        Pedido outro = new Pedido();
        assertNotEquals(pedido, outro);
        // Ordering must follow the uuid strings' order; only the signs are compared.
        assertEquals(Integer.signum(pedido.getUuid().compareTo(outro.getUuid())), Integer.signum(pedido.compareTo(outro)));
        assertThrows(UnsupportedOperationException.class, pedido::getId);

        pedido.saveMemento();
        assertFalse(pedido.Changed());
        pedido.setDescricao("Pedido 1");
        assertTrue(pedido.Changed());
    }

    @Test
    public void clienteVeAlteracaoNoPedido() {
        // The client's Changed is expected to see a change made inside one of its orders after
        // both mementos are saved.
        Cliente cliente = new Cliente();
        Pedido pedido = new Pedido(cliente, "Pedido 1");
        pedido.saveMemento();
        cliente.saveMemento();
        assertFalse(cliente.Changed());
        pedido.setDescricao("Pedido 2");
        assertTrue(cliente.Changed());
    }

}
