/*
 * Defines a JPA entity with a generated numeric id, a name, a note that change detection skips, an
 * embedded address and a cascaded list of orders. The tests and the example use it to exercise the
 * persistent base class. Its display text and main column show the name; the secondary column
 * shows the address city.
 */
package exemplo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import utils.persistencia.dao.ObjetoPersistente;

/**
 * Entidade com id numérico, endereço embutido e pedidos.
 */
@Entity
public class Cliente extends ObjetoPersistente {

    @Id
    @GeneratedValue
    private Long id;

    private String nome;

    //Não conta como alteração em Changed()
    private String observacao;

    @Embedded
    private Endereco endereco;

    /**
     * Pedido.cliente owns the relation, and CascadeType.ALL makes persisting the client also
     * persist every order in this list, so an order must be added here to be saved with it.
     */
    @OneToMany(mappedBy = "cliente", cascade = CascadeType.ALL)
    private List<Pedido> pedidos = new ArrayList<>();

    @Override
    public List<String> getFieldsChangeIgnore() {
        // Names returned here are passed to Memento as fields to skip; PersistenciaTest expects a
        // change to observacao alone to leave updateDate unchanged.
        return Arrays.asList("observacao");
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Endereco getEndereco() {
        return endereco;
    }

    public void setEndereco(Endereco endereco) {
        this.endereco = endereco;
    }

    /**
     * Returns the field itself, so Pedido's constructor can append to it directly.
     */
    public List<Pedido> getPedidos() {
        return pedidos;
    }

    @Override
    public String getDisplay() {
        return nome;
    }

    @Override
    public String getValorColunaPrincipal() {
        return nome;
    }

    @Override
    public String getValorColunaSecundaria() {
        // A client without an address gives null here instead of throwing.
        return endereco != null ? endereco.getCidade() : null;
    }

}
