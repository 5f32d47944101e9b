/*
 * Runs a console walkthrough on the "exemplo" persistence unit: build a client with an address and
 * one order, persist it, reload it through a new entity manager, then rename it inside a
 * transaction. After each step it prints both audit dates, the version, isPersistente and
 * Changed(), so the effect of the base-class callbacks on one object can be followed from creation
 * to the update commit.
 */
package exemplo;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import utils.persistencia.dao.ObjetoPersistente;

/**
 * Grava, carrega e altera um cliente pelo EclipseLink num H2 em memória,
 * mostrando o que os callbacks fizeram a cada passo.
 */
public class Exemplo {

    public static void main(String[] args) throws InterruptedException {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("exemplo");
        try {
            Cliente cliente = new Cliente();
            cliente.setNome("Maria");
            cliente.setEndereco(new Endereco("Rua A, 10", "Recife"));
            // The new order is not kept in a variable; its constructor adds it to the client's
            // list, and the cascade saves it with the client.
            new Pedido(cliente, "Pedido 1");
            mostrar("novo", cliente);

            EntityManager em = emf.createEntityManager();
            em.getTransaction().begin();
            em.persist(cliente);
            em.getTransaction().commit();
            em.close();
            mostrar("persist", cliente);

            em = emf.createEntityManager();
            // A second entity manager loads its own managed instance by the id assigned at
            // persist.
            Cliente carregado = em.find(Cliente.class, cliente.getId());
            mostrar("find", carregado);

            // Lets the clock advance so the update date set at commit can differ from the creation
            // date in the millisecond output.
            Thread.sleep(10);
            em.getTransaction().begin();
            // The rename happens while the entity is managed inside the open transaction, so the
            // commit writes it.
            carregado.setNome("Maria Silva");
            mostrar("alterado", carregado);
            em.getTransaction().commit();
            mostrar("commit", carregado);
            em.close();
        } finally {
            emf.close();
        }
    }

    private static void mostrar(String passo, ObjetoPersistente objeto) {
        System.out.printf("%-9s createDate=%s updateDate=%s version=%s isPersistente=%s Changed=%s%n",
                passo, data(objeto.getCreateDate()), data(objeto.getUpdateDate()), objeto.getVersion(),
                objeto.isPersistente(), objeto.Changed());
    }

    private static String data(Date data) {
        // Millisecond precision lets dates set in the same step be told apart; unset dates print
        // as the text null.
        return data == null ? "null" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(data);
    }

}
