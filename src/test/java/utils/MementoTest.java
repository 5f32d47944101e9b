/*
 * Tests Memento's field-level change detection by taking one snapshot before a mutation and one
 * after, then comparing them. The helper returns the field names the comparison reported. The
 * cases cover simple fields, values set to null, a nested embeddable, a growing child list, a
 * reference to another entity, the audit fields, an explicit ignore list, maps, lists of plain
 * values and fields that start out null.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import exemplo.Cliente;
import exemplo.Endereco;
import exemplo.Pedido;

public class MementoTest {

    /**
     * Campos que um snapshot tirado antes da alteração aponta como mudados
     * contra um tirado depois.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<String> alterados(T objeto, List<String> ignorados, Runnable alteracao) throws Exception {
        // The cast only narrows getClass() to Class<T>; each snapshot is taken over the object's
        // runtime class.
        Memento<T> antes = new Memento<>(objeto, (Class<T>) objeto.getClass());
        alteracao.run();
        Memento<T> depois = new Memento<>(objeto, (Class<T>) objeto.getClass());
        // The second argument is passed as null; the names in ignorados are skipped, and the
        // fields found to differ are recorded in the before snapshot.
        boolean mudou = antes.Changed(depois, null, ignorados);
        // The boolean result must be true exactly when at least one field name was recorded.
        assertEquals(mudou, !antes.getLastFieldsChange().isEmpty());
        return antes.getLastFieldsChange();
    }

    private static List<String> alterados(Cliente cliente, Runnable alteracao) throws Exception {
        // Uses the entity's own ignore list, so observacao is skipped in every Cliente case.
        return alterados(cliente, cliente.getFieldsChangeIgnore(), alteracao);
    }

    private static Cliente cliente() {
        Cliente cliente = new Cliente();
        cliente.setNome("Maria");
        cliente.setEndereco(new Endereco("Rua A", "Recife"));
        return cliente;
    }

    @Test
    public void apontaOsCamposAlterados() throws Exception {
        Cliente cliente = cliente();
        // A mutation that does nothing must report no fields.
        assertEquals(Collections.emptyList(), alterados(cliente, () -> { }));
        assertEquals(Collections.singletonList("nome"), alterados(cliente, () -> cliente.setNome("Ana")));
        // Going from a value to null also counts as a change.
        assertEquals(Collections.singletonList("nome"), alterados(cliente, () -> cliente.setNome(null)));
        // A change inside the embedded address is reported under the owning field endereco, not
        // rua.
        assertEquals(Collections.singletonList("endereco"),
                alterados(cliente, () -> cliente.getEndereco().setRua("Rua B")));
        // Only requires pedidos to be among the reported names; other reported names are not
        // checked.
        assertTrue(alterados(cliente, () -> new Pedido(cliente, "Pedido 1")).contains("pedidos"));

        Cliente outro = cliente();
        Pedido pedido = new Pedido(cliente, "Pedido 2");
        // Both clients have their memento saved before the order's snapshots are taken; the
        // expected result names only the reference field cliente.
        cliente.saveMemento();
        outro.saveMemento();
        assertEquals(Collections.singletonList("cliente"),
                alterados(pedido, pedido.getFieldsChangeIgnore(), () -> pedido.setCliente(outro)));
    }

    @Test
    public void ignoraDatasEVersao() throws Exception {
        Cliente cliente = cliente();
        // Dates and version are set from null here and changed again below; neither step is
        // reported, although the ignore list holds only observacao.
        assertEquals(Collections.emptyList(), alterados(cliente, () -> {
            cliente.setCreateDate(new Date(1000));
            cliente.setUpdateDate(new Date(1000));
            cliente.setVersion(1L);
        }));
        assertEquals(Collections.emptyList(), alterados(cliente, () -> {
            cliente.setCreateDate(new Date(2000));
            cliente.setUpdateDate(new Date(2000));
            cliente.setVersion(2L);
        }));
    }

    @Test
    public void ignoraCamposDaListaDeIgnorados() throws Exception {
        Cliente cliente = cliente();
        // Naming both fields in the ignore list hides the nested address change and the new order.
        assertEquals(Collections.emptyList(), alterados(cliente, Arrays.asList("endereco", "pedidos"), () -> {
            cliente.getEndereco().setRua("Rua B");
            new Pedido(cliente, "Pedido 1");
        }));
        ComMapa comMapa = new ComMapa();
        comMapa.itens = new HashMap<>();
        // A map change under an ignored name is not reported either.
        assertEquals(Collections.emptyList(),
                alterados(comMapa, Collections.singletonList("itens"), () -> comMapa.itens.put("a", "b")));
    }

    /**
     * Objeto simples com um mapa, que o Memento guarda pelo seu texto, e uma lista.
     */
    private static class ComMapa {

        private Map<String, String> itens;

        private List<Object> lista;
    }

    @Test
    public void listaDeValoresSimples() throws Exception {
        ComMapa comMapa = new ComMapa();
        comMapa.lista = new ArrayList<>(Arrays.asList("a", "b"));
        assertEquals(Collections.emptyList(), alterados(comMapa, Collections.emptyList(), () -> { }));
        assertEquals(Collections.singletonList("lista"),
                alterados(comMapa, Collections.emptyList(), () -> comMapa.lista.set(1, "c")));
        comMapa.lista = null;
        // Going from null to a one-element list holding an embeddable counts as a change.
        assertEquals(Collections.singletonList("lista"), alterados(comMapa, Collections.emptyList(),
                () -> comMapa.lista = Collections.singletonList(new Endereco())));
    }

    @Test
    public void camposQueEramNulos() throws Exception {
        Cliente cliente = new Cliente();
        // On a fresh client every field is null, and setting only the ignored observacao reports
        // nothing.
        assertEquals(Collections.emptyList(), alterados(cliente, () -> cliente.setObservacao("x")));
        assertEquals(Collections.singletonList("endereco"),
                alterados(cliente, () -> cliente.setEndereco(new Endereco("Rua A", "Recife"))));

        ComMapa comMapa = new ComMapa();
        // A field going from null to an empty map is reported, so null and empty are told apart.
        assertEquals(Collections.singletonList("itens"),
                alterados(comMapa, Collections.emptyList(), () -> comMapa.itens = new HashMap<>()));
    }

}
