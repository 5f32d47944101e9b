/*
 * Defines an order entity keyed by the uuid-based base class, with a description and a many-to-one
 * link to its client. The two-argument constructor also appends the order to the client's pedidos
 * list, keeping both sides in step; setCliente changes only this side.
 */
package exemplo;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import utils.persistencia.dao.ObjetoPersistenteNovo;

/**
 * Entidade com o uuid como chave, ligada ao seu cliente.
 */
@Entity
public class Pedido extends ObjetoPersistenteNovo {

    private String descricao;

    @ManyToOne
    private Cliente cliente;

    public Pedido() {
    }

    public Pedido(Cliente cliente, String descricao) {
        this.cliente = cliente;
        this.descricao = descricao;
        // Keeps the inverse list in step, which the cascade on Cliente.pedidos needs to persist
        // the order.
        cliente.getPedidos().add(this);
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    @Override
    public String getDisplay() {
        return descricao;
    }

    @Override
    public String getValorColunaPrincipal() {
        return descricao;
    }

    @Override
    public String getValorColunaSecundaria() {
        // An order without a client gives null instead of throwing.
        return cliente != null ? cliente.getNome() : null;
    }

}
